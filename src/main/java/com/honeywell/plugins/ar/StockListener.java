/*
 * Callback that receives a list of StockResult items.
 */
package com.honeywell.plugins.ar;

import java.util.ArrayList;

@SuppressWarnings("unused")
public interface StockListener {
    void onStockResult(ArrayList<StockResult> inventory);
}
