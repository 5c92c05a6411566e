package com.honeywell.plugins.ar;

/**
 * An entry of the inventory a {@link StockListener} receives.
 */
public class StockResult {
}
