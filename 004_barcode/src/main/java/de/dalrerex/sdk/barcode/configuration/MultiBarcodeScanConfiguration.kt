package de.dalrerex.sdk.barcode.configuration

/**
 * MultiBarcodeScanConfiguration is a configuration class for configuring the behaviour of the
 * multi barcode scanner which scans all barcodes simultaneously.
 */
class MultiBarcodeScanConfiguration : BarcodeScannerConfiguration()
