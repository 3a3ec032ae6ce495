/*
 * These helpers write nullable boxed numbers and booleans through writeValue, so null survives the
 * round trip, and matching readers cast readValue back to the boxed type. Arrays are written as a
 * length prefix, with -1 for a null array, followed by the elements. Parcelable arrays also put a
 * 0 or 1 presence flag before each element. Parcel reads are positional, so each reader must be
 * called in the same order as, and paired with, the writer that produced the data.
 */
package com.evrovia.allpointsrewards.view

import android.os.Parcel
import android.os.Parcelable

//--------------------------------------------
//      Parcel.writeValue
//--------------------------------------------

fun Parcel.writeDouble(value: Double?) = writeValue(value)

fun Parcel.writeBoolean(value: Boolean?) = writeValue(value)

fun Parcel.writeInteger(value: Int?) = writeValue(value)

fun Parcel.writeLong(value: Long?) = writeValue(value)

//--------------------------------------------
//      Parcel.writeParcelable
//--------------------------------------------
fun Parcel.writeParcelable(value: Parcelable?) = writeParcelable(value, 0)

//--------------------------------------------
//      Parcel.readValue
//--------------------------------------------

fun Parcel.readDouble(): Double? = readValue(Double::class.java.classLoader) as Double?

fun Parcel.readBoolean(): Boolean? = readValue(Boolean::class.java.classLoader) as Boolean?


fun Parcel.readInteger(): Int? = readValue(Int::class.java.classLoader) as Int?


fun Parcel.readLong(): Long? = readValue(Long::class.java.classLoader) as Long?
//--------------------------------------------
//      Arrays
//--------------------------------------------

fun <T> Parcel.writeObjectArray(os: Array<T>?) {
    // A null array writes only -1. An empty one writes 0 and nothing after it, so a reader can
    // tell the two apart. Each element goes through writeValue, which tags it with its type.
    writeInt(os?.size ?: -1)
    os?.forEach { writeValue(it) }
}

fun <T : Parcelable> Parcel.writeParcelableArray(
    parcelables: Array<out T?>?,
    flags: Int = 0
) {
    // The layout is the size (-1 for null), then for each slot either a 0 for null, or a 1
    // followed by the element's own writeToParcel output. For the array [a, null] that is 2, 1,
    // the bytes of a, then 0.
    writeInt(parcelables?.size ?: -1)
    parcelables?.forEach {
        writeInt(if (it == null) 0 else 1)
        it?.writeToParcel(this, flags)
    }
}

/**
 * This mirrors writeParcelableArray. It reads the size and returns null for a negative count.
 * Otherwise it asks the creator for an array of that size and fills each slot from its flag: 1
 * means the creator rebuilds the element, and 0 leaves null in that slot.
 */
fun <T : Parcelable> Parcel.readParcelableArray(c: Parcelable.Creator<T>): Array<T>? {
    val count = readInt()
    return when {
        count >= 0 ->
            c.newArray(count).also {
                (0 until count).forEach { i ->
                    if (readInt() != 0) it[i] = c.createFromParcel(this) else it[i] = null
                }
            }
        else ->
            null
    }
}

//--------------------------------------------
//      Nullable values (Parcel's own readBoolean/readDouble/readLong members hide the extensions
//      above, so callers use these names)
//--------------------------------------------

fun Parcel.writeNullableDouble(value: Double?) = writeValue(value)

fun Parcel.writeNullableBoolean(value: Boolean?) = writeValue(value)

fun Parcel.writeNullableLong(value: Long?) = writeValue(value)

fun Parcel.readNullableDouble(): Double? = readValue(Double::class.java.classLoader) as Double?

fun Parcel.readNullableBoolean(): Boolean? = readValue(Boolean::class.java.classLoader) as Boolean?

fun Parcel.readNullableLong(): Long? = readValue(Long::class.java.classLoader) as Long?

fun <T : Parcelable> Parcel.writeNullableParcelableArray(parcelables: Array<out T?>?) = writeParcelableArray(parcelables)

/**
 * Delegates to readParcelableArray, so it reads the layout written by writeNullableParcelableArray
 * or writeParcelableArray.
 */
fun <T : Parcelable> Parcel.readNullableParcelableArray(c: Parcelable.Creator<T>): Array<T>? = readParcelableArray(c)
