/*
 * Lists the content categories a decoded barcode can be classified into.
 */
package de.dalrerex.sdk.barcode.data

enum class BarcodeType {
    CALENDAR_EVENT,
    CONTACT_INFO,
    DRIVER_LICENSE,
    EMAIL,
    GEO,
    ISBN,
    PHONE,
    PRODUCT,
    SMS,
    TEXT,
    UNKNOWN,
    URL,
    WIFI,
    SEPA,
    SWISS_QR,
    E_AU,
    DE_MEDICATION_PLAN
}
