/*
 * Decodes packed 32-bit device type codes. The top byte gives the class (device or device
 * manager), the next byte the interface, the next a set of function flags, and the low byte the
 * product or manager id. Each retrieve method shifts and masks out one byte, and the is*
 * predicates combine those bytes to classify a device. For example, kModelS800, 0x00030006, is a
 * device-class Bluetooth unit with legacy functions and product id 6.
 */
package com.belvomex.capture.types;

public class DeviceType {

  public final static int kNone = 0x00000000;
  public final static int kUnknown = 0x00030021;

  public final static int kNFCTag =      0x00060017;

  /**
   * These are bare product ids with no other bytes set. isCameraScanner compares them only against
   * the low byte of a type.
   */
  public final static int kModelSocketCamC820 = 0x005;
  public final static int kModelSocketCamC860 = 0x01D;

  public final static int kModel7 = 0x00030001;
  public final static int kModel7x = 0x00030002;
  public final static int kModel9 = 0x00030003;
  public final static int kModel7xi = 0x00030004;
  public final static int kModelS800 = 0x00030006;
  public final static int kModelS850 = 0x00030007;
  public final static int kModelS840 = 0x00030008;
  public final static int kModelD700 = 0x00030009;
  public final static int kModelD730 = 0x0003000A;
  public final static int kModelD740 = 0x0003000B;
  public final static int kModelD750 = 0x0003000C;
  public final static int kModelD760 = 0x0003000D;
  public final static int kModelS700 = 0x0003000E;
  public final static int kModelS730 = 0x0003000F;
  public final static int kModelS740 = 0x00030010;
  public final static int kModelS750 = 0x00030011;
  public final static int kModelS760 = 0x00030012;
  public final static int kModelD790 = 0x00030014;
  public final static int kModelS860 = 0x00030013;
  public final static int kModelS720 = 0x00030018;
  public final static int kModelD720 = 0x00030019;
  public final static int kModelS820 = 0x0003001A;
  public final static int kModelM930 = 0x0003011E;
  public final static int kModelM940 = 0x0003011F;

  /**
   * kModelNfcS370 differs from kModelScannerS370 only in its function byte: 0x06 (reader and
   * writer) against 0x01 (scanner). kDeviceManagerBle, 0x01050001, has class 1, a device manager,
   * on the BLE interface.
   */
  public final static int kModelD600 = 0x00050015, kModelS550 = 0x00050016, kModelS320 = 0x0005011C, kModelScannerS370 = 0x0005011B, kModelNfcS370 = 0x0005061B, kDeviceManagerBle = 0x01050001, kModelBleUnknown = 0x00050821;


  public final static int TYPE_FUNCTIONS = 8;
  public final static int TYPE_INTERFACE = 16;
  public final static int TYPE_CLASS = 24;
  /**
   * The shift amounts above select a byte. Masking with 0xFF after the shift also drops the sign
   * bits that >> copies in for a negative code.
   */
  public final static int MASK = 0xFF;

  public static class Functions {
    public final static int kLegacy = 0;
    public final static int kScanner = 1;
    public final static int kNFCReader = 2;
    /**
     * Reader and writer are single bits that can be combined, as in function byte 6.
     */
    public final static int kNFCWriter = 4;
    public final static int kUnknown = 8;
  }

  public static class InterfaceType {
    public final static int kNone = 0;
    public final static int kSD = 1;
    public final static int kCF = 2;
    public final static int kBluetooth = 3;
    public final static int kSerial = 4;
    public final static int kBle = 5;
    public final static int kNFC = 6;
  }

  public static class ClassType {
    public final static int kDeviceClass = 0;
    public final static int kDeviceManagerClass = 1;
  }

  public static int retrieveClassType(int deviceType) {
    return (deviceType >> TYPE_CLASS) & MASK;
  }

  public static int retrieveFunctionType(int deviceType) {
    return (deviceType >> TYPE_FUNCTIONS) & MASK;
  }

  public static int retrieveInterfaceType(int deviceType) {
    return (deviceType >> TYPE_INTERFACE) & MASK;
  }

  public static int retrieveManagerId(int deviceType) {
    return (deviceType) & MASK;
  }

  public static int retrieveProductId(int deviceType) {
    return deviceType & MASK;
  }

  public static boolean isCameraScanner(long mDeviceType) {
    // The long is cast to int, which drops any higher bits. The class byte must be 0 and the low
    // byte must be 0x05 or 0x1D.
    return retrieveClassType((int) mDeviceType) == DeviceType.ClassType.kDeviceClass && (retrieveProductId((int) mDeviceType) == DeviceType.kModelSocketCamC820||retrieveProductId((int) mDeviceType) == DeviceType.kModelSocketCamC860);
  }

  public static boolean isBleDevice(long mDeviceType) {
    return retrieveInterfaceType((int) mDeviceType) == DeviceType.InterfaceType.kBle && retrieveClassType((int) mDeviceType) == DeviceType.ClassType.kDeviceClass;
  }

  public static boolean isBarcodeScanner(long mDeviceType) {
    // Requires a function byte of exactly 1, so a code that combines the scanner bit with the NFC
    // bits does not qualify.
    return retrieveFunctionType((int) mDeviceType) == DeviceType.Functions.kScanner && retrieveClassType((int) mDeviceType) == DeviceType.ClassType.kDeviceClass;
  }

  /**
   * Tests the reader bit with a mask, not equality. So kModelNfcS370, with function byte 6, counts
   * as an NFC scanner, while kModelScannerS370, with function byte 1, does not.
   */
  public static boolean isNfcScanner(long mDeviceType) {
    // The function byte holds flags: an NFC reader may also be a writer.
    return (retrieveFunctionType((int) mDeviceType) & DeviceType.Functions.kNFCReader) != 0 && retrieveClassType((int) mDeviceType) == DeviceType.ClassType.kDeviceClass;
  }
}
