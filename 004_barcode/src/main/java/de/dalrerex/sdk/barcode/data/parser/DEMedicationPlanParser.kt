/*
 * Turns the XML text of a scanned medication plan into a DEMedicationPlan object tree using the
 * JDK DOM parser. parserDEMedicationPlan parses the string once and reads the plan attributes from
 * the first MP element. It then passes the first P, O and A elements and every S element to the
 * helper functions, which read attributes and build entity objects. The helpers keep no state and
 * share only the parsed DOM. Each call returns new entities.
 */
package de.dalrerex.sdk.barcode.data.parser

import de.dalrerex.sdk.barcode.data.entities.CalendarDateTime
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlan
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanDoctor
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanMedication
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanMedicationGroup
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanPatient
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlanRecipe

import java.io.StringReader

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

fun parserDEMedicationPlan(xmlData: String?): DEMedicationPlan {
    val documentBuilderFactory = DocumentBuilderFactory.newInstance()
    // Reject DOCTYPE declarations so the scanned data cannot pull in external entities
    try {
        // The feature must be set on the factory before newDocumentBuilder is called, because a
        // builder takes its configuration when it is created. If the feature is unsupported, the
        // exception is swallowed and parsing goes ahead with DOCTYPE declarations allowed.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    } catch (e: ParserConfigurationException) {
        // The platform parser does not support this feature
    }
    val documentBuilder = documentBuilderFactory.newDocumentBuilder()
    val xmlInputSource = InputSource(StringReader(xmlData))
    // Malformed XML makes parse throw a SAXException, which is not caught here and reaches the
    // caller.
    val document: Document = documentBuilder.parse(xmlInputSource)

    // Each of these six reads looks up the first MP element again. If there is no MP element, or
    // the attribute is absent, the safe calls give null. So these plan fields are null when
    // missing, while the helpers' getAttribute calls give empty strings.
    val version =
        document.getElementsByTagName("MP").item(0)?.attributes?.getNamedItem("U")?.nodeValue
    val sequenceNumber =
        document.getElementsByTagName("MP").item(0)?.attributes?.getNamedItem("a")?.nodeValue
    val codePage =
        document.getElementsByTagName("MP").item(0)?.attributes?.getNamedItem("z")?.nodeValue
    val closed =
        document.getElementsByTagName("MP").item(0)?.attributes?.getNamedItem("v")?.nodeValue
    val printedCopy =
        document.getElementsByTagName("MP").item(0)?.attributes?.getNamedItem("p")?.nodeValue
    val hideActive =
        document.getElementsByTagName("MP").item(0)?.attributes?.getNamedItem("l")?.nodeValue

    // getElementsByTagName searches the whole document in document order, so this takes the first
    // P at any depth. P and A are required: if either is absent, item(0) returns null and the
    // non-null cast throws. O is cast to a nullable type and may be missing.
    val patientNode = document.getElementsByTagName("P").item(0) as Element
    val patientInfoNode = document.getElementsByTagName("O").item(0) as Element?
    val doctorNode = document.getElementsByTagName("A").item(0) as Element
    // Collects every S element in the document, nested ones included, in document order.
    val medicationGroupNodes = document.getElementsByTagName("S")

    val patient = parsePatientNode(patientNode, patientInfoNode)
    val doctor = parseDoctorNode(doctorNode)
    val medicationGroup = parseMedicationGroup(medicationGroupNodes)

    return DEMedicationPlan(
        version = version,
        sequenceNumber = sequenceNumber,
        codePage = codePage,
        closed = closed,
        printedCopy = printedCopy,
        hideActive = hideActive,
        patient = patient,
        doctor = doctor,
        planGroups = medicationGroup
    )

}

fun parseDoctorNode(doctorNode: Element): DEMedicationPlanDoctor {
    val name = doctorNode.getAttribute("n")
    val lanr = doctorNode.getAttribute("lanr")
    val idf = doctorNode.getAttribute("idf")
    val kik = doctorNode.getAttribute("kik")
    val street = doctorNode.getAttribute("s")
    val city = doctorNode.getAttribute("z")
    val country = doctorNode.getAttribute("c")
    val phone = doctorNode.getAttribute("p")
    val mail = doctorNode.getAttribute("e")
    val date = doctorNode.getAttribute("t")

    // Timestamp of the form yyyy-MM-ddTHH:mm:ss, optionally ending with "Z"
    val dateParts = date.removeSuffix("Z").split("T", "-", ":")

    // Example: "2021-03-04T10:20:30Z" loses its Z, then splits on T, - and : into six parts,
    // giving 2021, 3, 4, 10, 20, 30. A missing or non-numeric part becomes null rather than
    // throwing, so a malformed timestamp yields null fields.
    val year = dateParts.getOrNull(0)?.toIntOrNull()
    val month = dateParts.getOrNull(1)?.toIntOrNull()
    val day = dateParts.getOrNull(2)?.toIntOrNull()
    val hour = dateParts.getOrNull(3)?.toIntOrNull()
    val minute = dateParts.getOrNull(4)?.toIntOrNull()
    val second = dateParts.getOrNull(5)?.toIntOrNull()

    // The check runs on the original string because the Z was stripped only for splitting.
    // rawValue keeps the unparsed text, so callers still have it when the parts are null.
    val isUTC = date.endsWith("Z")
    val calendarDateTime = CalendarDateTime(
        day = day,
        hours = hour,
        minutes = minute,
        month = month,
        seconds = second,
        year = year,
        isUtc = isUTC,
        rawValue = date
    )

    return DEMedicationPlanDoctor(
        name = name,
        lanr = lanr,
        idf = idf,
        kik = kik,
        street = street,
        city = city,
        country = country,
        phone = phone,
        mail = mail,
        date = calendarDateTime,
    )
}

/**
 * Builds the patient from the P element, plus body data and flags when an O element is present.
 */
fun parsePatientNode(
    patientNode: Element,
    infoNode: Element?,
): DEMedicationPlanPatient {
    val firstName = patientNode.getAttribute("g")
    val lastName = patientNode.getAttribute("f")
    val titlePrefix = patientNode.getAttribute("t")
    val insuranceNo = patientNode.getAttribute("v")
    val insuranceId = patientNode.getAttribute("z")
    val egkID = patientNode.getAttribute("egk")
    val birthDate = patientNode.getAttribute("b")
    val gender = patientNode.getAttribute("s")

    // toBoolean returns true only for "true", ignoring case, so a value such as "1" or a missing
    // attribute gives false for the b and p flags.
    if (infoNode != null) {
        val weight = infoNode.getAttribute("w")
        val height = infoNode.getAttribute("h")
        val circumference = infoNode.getAttribute("c")
        val bsa = infoNode.getAttribute("ai")
        val bmi = infoNode.getAttribute("b")
        val poa = infoNode.getAttribute("p")
        val expert = infoNode.getAttribute("x")
        // These arguments are positional, so their order must match the constructor's parameter
        // order. Reordering either side silently swaps fields.
        return DEMedicationPlanPatient(
            firstName,
            lastName,
            titlePrefix,
            insuranceNo,
            insuranceId,
            egkID,
            birthDate,
            gender,
            weight,
            height,
            circumference,
            bsa,
            bmi.toBoolean(),
            poa.toBoolean(),
            expert
        )
    } else {
        // Without an O element, only the P fields are passed by name, and the body and flag fields
        // take the constructor defaults.
        return DEMedicationPlanPatient(
            firstName = firstName,
            lastName = lastName,
            titlePrefix = titlePrefix,
            insuranceNo = insuranceNo,
            insuranceId = insuranceId,
            egkId = egkID,
            birthDate = birthDate,
            gender = gender
        )
    }
}

/**
 * Produces one group per S element, in list order. A null list gives an empty result.
 */
fun parseMedicationGroup(medicationGroupNodes: NodeList?): List<DEMedicationPlanMedicationGroup> {
    val medicationGroup = mutableListOf<DEMedicationPlanMedicationGroup>()

    if (medicationGroupNodes != null) {
        for (i in 0 until medicationGroupNodes.length) {
            val observationList = mutableListOf<String>()
            val deMedications = mutableListOf<DEMedicationPlanMedication>()
            val recipes = mutableListOf<DEMedicationPlanRecipe>()
            val medicationGroupNode = medicationGroupNodes.item(i) as Element
            // orEmpty turns a missing c or t attribute into an empty string, so these group fields
            // are never null.
            val changeMedication =
                medicationGroupNode.attributes?.getNamedItem("c")?.nodeValue.orEmpty()
            val tsExpert =
                medicationGroupNode.attributes?.getNamedItem("t")?.nodeValue.orEmpty()
            // Element.getElementsByTagName searches all descendants, so M, X and R elements nested
            // at any depth below this S are included.
            val medicationNodes = medicationGroupNode.getElementsByTagName("M")
            val observationNodes = medicationGroupNode.getElementsByTagName("X")
            val recipeNodes = medicationGroupNode.getElementsByTagName("R")

            for (i in 0 until medicationNodes.length) {
                val medicationNode = medicationNodes.item(i) as Element
                val medication = parseMedicationNode(medicationNode)
                if (medication != null) {
                    deMedications.add(medication)
                }
            }

            // Only the t attribute of each X is kept. A missing t still adds an empty entry, so
            // the list size always equals the number of X elements.
            for (i in 0 until observationNodes.length) {
                val observationNode = observationNodes.item(i) as Element
                val tsObservation =
                    observationNode.attributes?.getNamedItem("t")?.nodeValue.orEmpty()
                observationList.add(tsObservation)
            }

            for (i in 0 until recipeNodes.length) {
                val recipeNode = recipeNodes.item(i) as Element
                recipes.add(parsePlanRecipeNode(recipeNode))
            }
            medicationGroup.add(
                DEMedicationPlanMedicationGroup(
                    medications = deMedications,
                    changeMedicationPlan = changeMedication,
                    tsExpert = tsExpert,
                    observations = observationList,
                    recipes = recipes
                )
            )
        }
    }

    return medicationGroup
}

/**
 * A null element gives a recipe whose date and observation are both null.
 */
fun parsePlanRecipeNode(recipeNode: Element?): DEMedicationPlanRecipe {
    val date = recipeNode?.getAttribute("t")
    val observation = recipeNode?.getAttribute("x")
    return DEMedicationPlanRecipe(
        date = date,
        observation = observation
    )
}

/**
 * Returns null only when given a null element. Otherwise every attribute is read with
 * getAttribute, so absent ones become empty strings.
 */
fun parseMedicationNode(medicationNode: Element?): DEMedicationPlanMedication? {
    if (medicationNode != null) {
        val pzn = medicationNode.getAttribute("p")
        var name = medicationNode.getAttribute("w")
        val amount = medicationNode.getAttribute("a")
        var unit = medicationNode.getAttribute("s")
        val strength = medicationNode.getAttribute("f")
        val shape = medicationNode.getAttribute("fd")
        val mud = medicationNode.getAttribute("m")
        val morning = medicationNode.getAttribute("d")
        val noon = medicationNode.getAttribute("v")
        val evening = medicationNode.getAttribute("h")
        val night = medicationNode.getAttribute("t")
        val notes = medicationNode.getAttribute("du")
        val bvdLong = medicationNode.getAttribute("dud")
        val bw = medicationNode.getAttribute("i")
        val noSubstitution = medicationNode.getAttribute("r")
        val active = medicationNode.getAttribute("x")
        // Child "W" elements override name and unit; the last one wins
        val wNodes = medicationNode.getElementsByTagName("W")
        // If a W element lacks w or s, getAttribute returns an empty string, which still
        // overwrites the value read from the M element.
        for (i in 0 until wNodes.length) {
            val wNode = wNodes.item(i) as Element
            name = wNode.getAttribute("w")
            unit = wNode.getAttribute("s")
        }
        // mud is read together with the other attributes but passed last. Named arguments make
        // this order irrelevant.
        return DEMedicationPlanMedication(
            pzn = pzn,
            name = name,
            amount = amount,
            unit = unit,
            strength = strength,
            shape = shape,
            morning = morning,
            noon = noon,
            evening = evening,
            night = night,
            notes = notes,
            bvdLong = bvdLong,
            bw = bw,
            noSubstitution = noSubstitution,
            active = active,
            mud = mud
        )
    } else return null
}
