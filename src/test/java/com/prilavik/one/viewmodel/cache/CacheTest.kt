/*
 * Robolectric tests of the app's SQLite cache. Cards, offline actions and application data saved
 * through their DAOs come back unchanged, while the stored columns hold encoded text instead of
 * the JSON. stored reads a raw column straight from the database to check that encoding. The
 * second test expects a change of database version to leave every table empty.
 */
package com.prilavik.one.viewmodel.cache

import com.prilavik.one.util.StringCodec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheTest {

    /**
     * Reads one column of the first row whose Id matches, as raw bytes, bypassing the DAOs and
     * their decoding.
     */
    private fun stored(table: String, column: String, id: String): ByteArray =
            DatabaseHelper.getInstance().readableDatabase.rawQuery("SELECT $column FROM $table WHERE Id = ?", arrayOf(id)).use {
                it.moveToFirst()
                it.getBlob(0)
            }

    @Test
    fun cardsActionsAndApplicationDataAreStoredEncodedAndReadBack() {
        CardDao().saveAll("""{"List":[{"Id":"7","Title":"Approve trip"},{"Id":"8","Title":"Read memo"}]}""")
        ActionDao().save(7, "execute/method", """{"MethodName":"Trip_Approve"}""")
        ApplicationDataDao().save("cards/sync/", "{\"Data\":\"kept\"}")

        val cards = JSONObject(CardDao().loadAll()).getJSONArray("List")
        val byId = (0 until cards.length()).map { cards.getJSONObject(it) }.associateBy { it.getString("Id") }
        assertEquals("Approve trip", byId.getValue("7").getString("Title"))
        // A card with a stored offline action is marked dirty.
        assertTrue(byId.getValue("7").optBoolean("IsDirty"))
        // Card 8 has no stored action, so the flag is absent rather than false.
        assertFalse(byId.getValue("8").has("IsDirty"))

        val action = ActionDao().all.single()
        assertEquals(7, action.id)
        assertEquals("execute/method", action.url)
        assertEquals("""{"MethodName":"Trip_Approve"}""", action.action)
        assertEquals("{\"Data\":\"kept\"}", ApplicationDataDao().load("cards/sync/"))

        // The ApplicationData column must equal the bytes of StringCodec.encode applied to the
        // JSON. The next two checks only require that the plain text does not show in the stored
        // bytes.
        assertArrayEquals(StringCodec.encode("{\"Data\":\"kept\"}").toByteArray(), stored("ApplicationData", "Data", "cards/sync/"))
        assertFalse(String(stored("Action", "Action", "7")).contains("Trip_Approve"))
        assertFalse(String(stored("Card", "JsonData", "8")).contains("Read memo"))
    }

    @Test
    fun aDatabaseVersionChangeEmptiesTheTables() {
        CardDao().saveAll("""{"List":[{"Id":"7"}]}""")
        ApplicationDataDao().save("a", "b")
        val helper = DatabaseHelper.getInstance()
        // Sets version 4 and closes the helper, so the next access reopens the file at that
        // version. The test takes this as a version change that must drop all cached rows.
        helper.writableDatabase.version = 4
        helper.close()

        // loadAll gives null, not an empty list, when no cards are stored.
        assertNull(CardDao().loadAll())
        assertNull(ApplicationDataDao().load("a"))
        assertTrue(ActionDao().all.isEmpty())
    }
}
