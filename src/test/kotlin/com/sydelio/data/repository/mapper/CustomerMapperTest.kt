/*
 * Checks the customer mappers. toEntity must build the same cache entity from a CustomerSave and
 * from a CustomerDTO, grouping their six flat address fields into one Address. toCustomer turns an
 * entity and its pictures into a Customer and fills the licence slots by picture label.
 */
package com.sydelio.data.repository.mapper

import com.sydelio.core.model.Address
import com.sydelio.core.model.CustomerSave
import com.sydelio.data.database.cache.model.AddressEntity
import com.sydelio.data.database.cache.model.PictureEntity
import com.sydelio.data.network.model.CustomerDTO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

class CustomerMapperTest {
    /**
     * Every address field is filled, so each can be found in the grouped Address. Company name,
     * tax id and price list are left null.
     */
    private val save = CustomerSave(
        id = Uuid.random(), accountId = Uuid.random(), familyName = "Okafor", givenNames = "Ada",
        licenseNumber = "OKAFO801015A99", address1 = "2 Mill Lane", address2 = "Flat 3", town = "Millbrook",
        region = "Kent", postcode = "ME1 3CD", country = "GB", phoneNumber = "+44 1632 960999",
        email = "ada@example.com", banned = false, priceListId = null,
        createdAt = Instant.fromEpochMilliseconds(1_700_000_000_000), dateOfBirth = LocalDate(1980, 1, 1),
        licenseExpDate = LocalDate(2030, 6, 30), companyName = null, accountNumber = "C-17", taxId = null,
    )

    @Test
    fun `toEntity groups the flat address, from a save and from a DTO alike`() {
        val entity = toEntity(save)
        assertEquals(Address("2 Mill Lane", "Flat 3", "Millbrook", "Kent", "ME1 3CD", "GB"), entity.address)
        // The DTO is built positionally from the save's own fields, so both inputs carry identical
        // data and any difference between the entities comes from the mappers.
        val dto = with(save) {
            CustomerDTO(id, accountId, familyName, givenNames, licenseNumber, address1, address2, town, region,
                postcode, country, phoneNumber, email, banned, priceListId, createdAt, dateOfBirth, licenseExpDate,
                companyName, accountNumber, taxId)
        }
        assertEquals(entity, toEntity(dto))
    }

    @Test
    fun `toCustomer takes the first front and back license pictures`() {
        // Each picture's version is "v" plus its millisecond timestamp, which lets the checks tell
        // the pictures apart.
        fun picture(label: String, millis: Long) =
            PictureEntity(Uuid.random(), save.id, label, "customers", Instant.fromEpochMilliseconds(millis), null, "v$millis")
        // Two license_front pictures, at 2 and 3 milliseconds, and a portrait that neither licence
        // slot should take.
        val pictures = listOf(picture("license_back", 1), picture("license_front", 2), picture("license_front", 3), picture("portrait", 4))

        val customer = AddressEntity(toEntity(save), pictures).toCustomer()
        // The front slot gets v2, the first license_front in the list and also the older one, not
        // v3. The back slot gets the only license_back, v1.
        assertEquals("v2", customer.licenseFront?.version)
        assertEquals("v1", customer.licenseBack?.version)
        assertEquals("Millbrook", customer.address.town)
        // With no pictures, the licence slots are null.
        assertNull(AddressEntity(toEntity(save), emptyList()).toCustomer().licenseFront)
    }
}
