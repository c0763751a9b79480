/*
 * Mutable holder for a Bluetooth printer's name and address.
 */
package com.dradalio.libs.bluetoothprinter

class BluetoothPrinterProfile(var name: String, var address: String)
