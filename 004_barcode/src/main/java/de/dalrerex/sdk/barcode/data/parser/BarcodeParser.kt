/*
 * Converts the value objects that ML Kit's barcode scanner attaches to a Barcode into this SDK's
 * own entity classes, and splits the raw text of SEPA and Swiss QR payment codes into named fields
 * by line position. Each function stands alone and keeps no state, so calls may come in any order.
 * The object mappers return null for null input. calendarDateTimeMapper and the two payment
 * wrappers always build an object, whose fields are null when the input is missing. Integer type
 * constants from ML Kit become enums through when blocks, with a fallback value for any code not
 * listed.
 */
package de.dalrerex.sdk.barcode.data.parser

import com.google.mlkit.vision.barcode.common.Barcode

import de.dalrerex.sdk.barcode.data.entities.Address
import de.dalrerex.sdk.barcode.data.entities.AddressType
import de.dalrerex.sdk.barcode.data.entities.CalendarDateTime
import de.dalrerex.sdk.barcode.data.entities.CalendarEvent
import de.dalrerex.sdk.barcode.data.entities.ContactInfo
import de.dalrerex.sdk.barcode.data.entities.DriverLicense
import de.dalrerex.sdk.barcode.data.entities.Email
import de.dalrerex.sdk.barcode.data.entities.EmailType
import de.dalrerex.sdk.barcode.data.entities.GeoPoint
import de.dalrerex.sdk.barcode.data.entities.PersonName
import de.dalrerex.sdk.barcode.data.entities.Phone
import de.dalrerex.sdk.barcode.data.entities.PhoneType
import de.dalrerex.sdk.barcode.data.entities.SepaPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.Sms
import de.dalrerex.sdk.barcode.data.entities.SwissQRPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.UrlBookmark
import de.dalrerex.sdk.barcode.data.entities.WiFi
import de.dalrerex.sdk.barcode.data.entities.WifiEncryptionType

/**
 * Null input gives null. Otherwise missing strings become "", and start and end go through
 * calendarDateTimeMapper, so both are always objects even when the barcode holds no date. For
 * example, a null end yields a CalendarDateTime whose numeric fields are all null and whose
 * rawValue is "".
 */
fun calendarEventMapper(calendarEvent: Barcode.CalendarEvent?): CalendarEvent? {
    return calendarEvent?.let {
        CalendarEvent(
            description = it.description ?: "",
            end = calendarDateTimeMapper(it.end),
            location = it.location ?: "",
            organizer = it.organizer ?: "",
            start = calendarDateTimeMapper(it.start),
            status = it.status ?: "",
            summary = it.summary ?: "",
        )
    }
}

/**
 * Builds nested entities inline instead of calling emailMapper or phoneMapper. Each list is mapped
 * element by element, so an empty list in the barcode gives an empty list here. A null name still
 * produces a PersonName whose seven parts are all "".
 */
fun contactInfoMapper(contactInfo: Barcode.ContactInfo?): ContactInfo? {
    return contactInfo?.let {
        ContactInfo(
            addresses = it.addresses.map { address ->
                Address(
                    addressLines = address.addressLines,
                    type = when (address.type) {
                        // Any type code other than home or work becomes AddressType.UNKNOWN.
                        Barcode.Address.TYPE_HOME -> AddressType.HOME
                        Barcode.Address.TYPE_WORK -> AddressType.WORK
                        else -> AddressType.UNKNOWN
                    },
                )
            },
            emails = it.emails.map { email ->
                Email(
                    Address = email.address ?: "",
                    body = email.body ?: "",
                    subject = email.subject ?: "",
                    type = when (email.type) {
                        Barcode.Email.TYPE_HOME -> EmailType.HOME
                        Barcode.Email.TYPE_WORK -> EmailType.WORK
                        else -> EmailType.UNKNOWN
                    },
                )
            },
            name = PersonName(
                first = it.name?.first ?: "",
                formattedName = it.name?.formattedName ?: "",
                last = it.name?.last ?: "",
                middle = it.name?.middle ?: "",
                prefix = it.name?.prefix ?: "",
                pronunciation = it.name?.pronunciation ?: "",
                suffix = it.name?.suffix ?: "",
            ),
            organization = it.organization ?: "",
            phones = it.phones.map { phone ->
                Phone(
                    number = phone.number,
                    type = when (phone.type) {
                        // The number passes through as it is here, whereas phoneMapper replaces a
                        // null number with "".
                        Barcode.Phone.TYPE_HOME -> PhoneType.HOME
                        Barcode.Phone.TYPE_WORK -> PhoneType.WORK
                        Barcode.Phone.TYPE_MOBILE -> PhoneType.MOBILE
                        Barcode.Phone.TYPE_FAX -> PhoneType.FAX
                        else -> PhoneType.UNKNOWN
                    },
                )
            },
            title = it.title ?: "",
            urls = it.urls.toList(),
        )
    }
}

/**
 * Never returns null. Each numeric part and isUtc copy the source value, or are null when the
 * source object is missing, and only rawValue falls back to "".
 */
fun calendarDateTimeMapper(calendarDateTime: Barcode.CalendarDateTime?): CalendarDateTime {
    return CalendarDateTime(
        day = calendarDateTime?.day,
        hours = calendarDateTime?.hours,
        minutes = calendarDateTime?.minutes,
        month = calendarDateTime?.month,
        seconds = calendarDateTime?.seconds,
        year = calendarDateTime?.year,
        isUtc = calendarDateTime?.isUtc,
        rawValue = calendarDateTime?.rawValue ?: "",
    )
}

/**
 * Returns null only for null input, and every missing field becomes "".
 */
fun driverLicenseMapper(driverLicense: Barcode.DriverLicense?): DriverLicense? {
    return driverLicense?.let {
        DriverLicense(
            addressCity = it.addressCity ?: "",
            addressState = it.addressState ?: "",
            addressStreet = it.addressStreet ?: "",
            addressZip = it.addressZip ?: "",
            birthDate = it.birthDate ?: "",
            documentType = it.documentType ?: "",
            expiryDate = it.expiryDate ?: "",
            firstName = it.firstName ?: "",
            gender = it.gender ?: "",
            issueDate = it.issueDate ?: "",
            issuingCountry = it.issuingCountry ?: "",
            lastName = it.lastName ?: "",
            licenseNumber = it.licenseNumber ?: "",
            middleName = it.middleName ?: "",
        )
    }
}

/**
 * Uses the same type mapping as the email entries in contactInfoMapper. A TYPE_HOME code gives
 * EmailType.HOME, and any code but home or work gives UNKNOWN.
 */
fun emailMapper(email: Barcode.Email?): Email? {
    return email?.let {
        Email(
            Address = it.address ?: "",
            body = it.body ?: "",
            subject = it.subject ?: "",
            type = when (it.type) {
                Barcode.Email.TYPE_HOME -> EmailType.HOME
                Barcode.Email.TYPE_WORK -> EmailType.WORK
                else -> EmailType.UNKNOWN
            },
        )
    }
}

/**
 * lat and lng carry over unchanged, and only a null point yields null.
 */
fun geoPointMapper(geoPoint: Barcode.GeoPoint?): GeoPoint? {
    return geoPoint?.let {
        GeoPoint(
            latitude = it.lat,
            longitude = it.lng,
        )
    }
}

/**
 * A null number becomes "". The four listed type codes map to matching enum values, and every
 * other code maps to PhoneType.UNKNOWN.
 */
fun phoneMapper(phone: Barcode.Phone?): Phone? {
    return phone?.let {
        Phone(
            number = it.number ?: "",
            type = when (it.type) {
                Barcode.Phone.TYPE_HOME -> PhoneType.HOME
                Barcode.Phone.TYPE_WORK -> PhoneType.WORK
                Barcode.Phone.TYPE_MOBILE -> PhoneType.MOBILE
                Barcode.Phone.TYPE_FAX -> PhoneType.FAX
                else -> PhoneType.UNKNOWN
            },
        )
    }
}

/**
 * message and phoneNumber are passed through without a "" fallback, unlike the string fields of
 * the other mappers.
 */
fun smsMapper(sms: Barcode.Sms?): Sms? {
    return sms?.let {
        Sms(
            message = it.message,
            phoneNumber = it.phoneNumber,
        )
    }
}

fun urlMapper(url: Barcode.UrlBookmark?): UrlBookmark? {
    return url?.let {
        UrlBookmark(
            title = it.title,
            url = it.url,
        )
    }
}

/**
 * password and ssid pass through unchanged, and only a null WiFi object yields null.
 */
fun wifiMapper(barcodeWiFi: Barcode.WiFi?): WiFi? {
    return barcodeWiFi?.let {
        WiFi(
            password = it.password,
            ssid = it.ssid,
            encryptionType = when (it.encryptionType) {
                // Only WPA and WEP are told apart. Every other encryption code, whether it marks
                // an open network or a value not listed, yields WifiEncryptionType.OPEN.
                Barcode.WiFi.TYPE_WPA -> WifiEncryptionType.WPA
                Barcode.WiFi.TYPE_WEP -> WifiEncryptionType.WEP
                else -> WifiEncryptionType.OPEN
            },
        )
    }
}

// Trailing lines may be left out of the payload, so missing fields map to null
fun wrapperSepaPayment(rawValue: String?): SepaPaymentInfo {
    // Splits only on "\n", so a line's index alone fixes its meaning. For example, a payload of
    // eight lines fills serviceTag through amount at index 7, and purpose, purposeToPayee and
    // ownInfo become null. A null rawValue makes splitter null, so every field is null.
    val splitter = rawValue?.split("\n")
    return SepaPaymentInfo(
        serviceTag = splitter?.getOrNull(0),
        versionTag = splitter?.getOrNull(1),
        charaterSet = splitter?.getOrNull(2),
        identificationTag = splitter?.getOrNull(3),
        bic = splitter?.getOrNull(4),
        payeeName = splitter?.getOrNull(5),
        iban = splitter?.getOrNull(6),
        amount = splitter?.getOrNull(7),
        purpose = splitter?.getOrNull(8),
        purposeToPayee = splitter?.getOrNull(9),
        ownInfo = splitter?.getOrNull(10),
    )
}

fun wrapperSwissPaymentInfo(rawValue: String?): SwissQRPaymentInfo {
    // Fields are read from their lines of the QR-bill layout (version 0200), 0 to 33: address
    // lines 1 and 2 share the lines of street and house number. Lines the payload lacks map to
    // null. A null payload gives an object with every field null.
    val splitter = rawValue?.split("\n")
    return SwissQRPaymentInfo(
        qrTypeHeader = splitter?.getOrNull(0),
        versionNumber = splitter?.getOrNull(1),
        qrCodingType = splitter?.getOrNull(2),
        qrIbanAddressType = splitter?.getOrNull(4),
        nameCreditor = splitter?.getOrNull(5),
        street = splitter?.getOrNull(6),
        houseNumber = splitter?.getOrNull(7),
        postalCode = splitter?.getOrNull(8),
        town = splitter?.getOrNull(9),
        createCountry = splitter?.getOrNull(10),
        addresLine1 = splitter?.getOrNull(6),
        addresLine2 = splitter?.getOrNull(7),
        iban = splitter?.getOrNull(3),
        amount = splitter?.getOrNull(18),
        currency = splitter?.getOrNull(19),
        debtorName = splitter?.getOrNull(21),
        debtorStreet = splitter?.getOrNull(22),
        debtorStreetNr = splitter?.getOrNull(23),
        debtorPostalCode = splitter?.getOrNull(24),
        debtorTown = splitter?.getOrNull(25),
        debtorCountry = splitter?.getOrNull(26),
        debtorAddresLine1 = splitter?.getOrNull(22),
        debtorAddresLine2 = splitter?.getOrNull(23),
        reference = splitter?.getOrNull(28),
        referenceAdditionalInfo = splitter?.getOrNull(29),
        billInformation = splitter?.getOrNull(31),
        alternativeProcedure1 = splitter?.getOrNull(32),
        alternativeProcedure2 = splitter?.getOrNull(33),
        qrCode = splitter?.getOrNull(28),
        uclimnitySubfeed = splitter?.getOrNull(29),
        uclimnitySubfeedTax = splitter?.getOrNull(30),
        uclimnitySubfeedReducedTax = splitter?.getOrNull(31),
    )
}
