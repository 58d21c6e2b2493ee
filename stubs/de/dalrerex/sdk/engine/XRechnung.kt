/*
 * Stand-in for the native engine (see Core.kt). This part: an X-Rechnung (XML e-invoice, UBL or
 * CII syntax) loaded through libLoad(bytes, "xml"); analyze() gives its payment data (IBAN, BIC,
 * amount, invoice id, date, reference, seller) as the same JSON as for scanned pages.
 */
@file:JvmName("NativeEngine")
@file:JvmMultifileClass

package de.dalrerex.sdk.engine

import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathFactory

/** The loaded X-Rechnung, until the next load or initScanStapel. */
@Volatile internal var xRechnung: Document? = null

internal fun loadXRechnung(bytes: ByteArray): Boolean {
    val doc = runCatching {
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }.getOrNull() ?: return fail(ERROR_DATA_NOT_VALID, "the XML file is not readable")
    if (doc.documentElement.localName !in listOf("Invoice", "CrossIndustryInvoice")) return fail(ERROR_DATA_NOT_VALID, "the XML file is no X-Rechnung")
    synchronized(pages) {
        pages.clear()
        fulltext.clear()
        xRechnung = doc
    }
    return setLastError(0, "")
}

/** The invoice's payment data: each value from its UBL path, else from its CII path. */
internal fun xRechnungJson(doc: Document, flags: Int, ownIban: String): JSONObject {
    val xpath = XPathFactory.newInstance().newXPath()
    fun x(vararg paths: String) = paths.map {
        xpath.evaluate(it.replace(Regex("[A-Za-z]+"), "*[local-name()='$0']"), doc).trim()
    }.firstOrNull { it.isNotEmpty() } ?: ""
    val iban = x("//PayeeFinancialAccount/ID", "//PayeePartyCreditorFinancialAccount/IBANID").replace(" ", "")
    val bic = x("//PayeeFinancialAccount/FinancialInstitutionBranch/ID", "//PayeeSpecifiedCreditorFinancialInstitution/BICID")
    val date = x("/Invoice/IssueDate", "/CrossIndustryInvoice/ExchangedDocument/IssueDateTime/DateTimeString")
    val result = analyzeText(emptyList(), flags, ownIban)
        .put("Date", Regex("(\\d{4})-?(\\d{2})-?(\\d{2})").find(date)?.destructured?.let { (y, m, d) -> "$d.$m.$y" } ?: "")
        .put("Amount", x("//LegalMonetaryTotal/PayableAmount", "//SpecifiedTradeSettlementHeaderMonetarySummation/DuePayableAmount"))
        .put("InvoiceId", x("/Invoice/ID", "/CrossIndustryInvoice/ExchangedDocument/ID"))
        .put("Reference", x("//PaymentMeans/PaymentID", "//ApplicableHeaderTradeSettlement/PaymentReference"))
    result.getJSONObject("Address")
        .put("Name1", x("//AccountingSupplierParty/Party/PartyLegalEntity/RegistrationName", "//SellerTradeParty/Name"))
        .put("Bank", JSONArray(if (iban.isEmpty() || iban == ownIban) listOf() else
            listOf(JSONObject().put("BIC", if (flags and READ_BIC != 0) bic else "").put("IBAN", iban))))
    return result
}
