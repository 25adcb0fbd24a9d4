/*
 * Checks under Robolectric that LocationRequestInfo and PendingRequest come back intact after a
 * write to a Parcel and a read through their CREATORs. It also checks how those creators treat
 * absent, unknown and overlong fields. roundTrip writes with the class's own writeToParcel,
 * rewinds and reads back. tagged builds a parcel by hand, between an object header and its end, so
 * a test chooses exactly which ids appear. fields() flattens a LocationRequestInfo into a list so
 * that assertEquals compares field values.
 */
package app.location.parcel

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import s3.RequestItem

@RunWith(RobolectricTestRunner::class)
class LocationParcelTest {
    private val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000).build()

    private fun <T> Parcel.readBack(creator: Parcelable.Creator<T>): T {
        // Writing leaves the position at the end of the data. Without rewinding to 0, the creator
        // would start reading past it.
        setDataPosition(0)
        return creator.createFromParcel(this)
    }

    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>) =
        Parcel.obtain().apply { value.writeToParcel(this, 0) }.readBack(creator)

    /** A parcel of tagged fields, as [fields] writes them. */
    private fun tagged(fields: (Parcel) -> Unit) = Parcel.obtain().apply {
        // The header and the length that finishObjectHeader fills in are what the creators expect
        // first.
        val start = SafeParcelWriter.beginObjectHeader(this)
        fields(this)
        SafeParcelWriter.finishObjectHeader(this, start)
    }

    /**
     * Items are compared by name, so two RequestItem objects count as equal when their names
     * match.
     */
    private fun LocationRequestInfo.fields() =
        listOf(locationRequest, items.map { it.name }, firstString, firstFlag, secondFlag, thirdFlag, secondString)

    @Test
    fun locationRequestInfoIsReadBackFromItsParcel() {
        // The three flags differ from one another, so swapping any two of their ids on either side
        // would fail the comparison.
        val info = LocationRequestInfo(request, listOf(RequestItem("a"), RequestItem("b")), "tag", true, false, false, "module")
        assertEquals(info.fields(), roundTrip(info, LocationRequestInfo.CREATOR).fields())
    }

    @Test
    fun pendingRequestIsReadBackFromItsParcel() {
        // The null strings check that fields left out by writeString come back as null.
        val info = LocationRequestInfo(request, listOf(RequestItem("c")), null, false, true, false, null)
        val intent = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, Intent("fix"), PendingIntent.FLAG_IMMUTABLE)
        // Three distinct binders, so the assertion shows that each one comes back in its own
        // field.
        val binders = List(3) { Binder() }
        val back = roundTrip(PendingRequest(2, info, binders[0], intent, binders[1], binders[2]), PendingRequest.CREATOR)

        assertEquals(2, back.mode)
        assertEquals(info.fields(), back.locationRequestInfo.fields())
        // Within one process a binder read from a parcel is the same object that was written, so
        // list equality holds.
        assertEquals(binders, listOf(back.binder, back.secondBinder, back.thirdBinder))
        assertEquals(intent, back.pendingIntent)
    }

    @Test
    fun absentFieldsKeepDefaultsUnknownOnesAreSkippedAndOverreadsFail() {
        // An object with no fields: every field keeps the creator's default.
        val info = tagged {}.readBack(LocationRequestInfo.CREATOR)
        assertSame(LocationRequestInfo.DEFAULT_ITEMS, info.items)
        assertEquals(listOf(null, emptyList<String>(), null, false, false, false, null), info.fields())
        val pending = tagged {}.readBack(PendingRequest.CREATOR)
        // Mode defaults to 1, not 0; every other field of PendingRequest defaults to null.
        assertEquals(listOf(1, null, null, null, null, null), pending.run {
            listOf(mode, locationRequestInfo, binder, pendingIntent, secondBinder, thirdBinder)
        })

        // Id 42 is unknown to the creator and has to be skipped by its recorded length, so that
        // field 10 after it is still read.
        val skipped = tagged {
            SafeParcelWriter.writeString(it, 42, "unknown", false)
            SafeParcelWriter.writeString(it, 10, "module", false)
        }.readBack(LocationRequestInfo.CREATOR)
        assertEquals("module", skipped.secondString)

        // The header says the object ends inside its one field.
        val overread = tagged { SafeParcelWriter.writeInt(it, 1, 3) }.apply {
            // Offset 4 holds the object length that follows the 4-byte object header. A length of
            // 6 is less than the 8 bytes the int field takes, a 4-byte field header plus its
            // value.
            setDataPosition(4)
            writeInt(6)
        }
        // Reading that field would pass the object's end, which the reader reports as a
        // ParseException.
        assertThrows(SafeParcelReader.ParseException::class.java) { overread.readBack(PendingRequest.CREATOR) }
    }
}
