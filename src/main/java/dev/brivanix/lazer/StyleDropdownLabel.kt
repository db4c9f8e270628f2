/*
 * A property reference whose get reads the label of a LazerStyle receiver.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.PropertyReference1Impl

internal object StyleDropdownLabel : PropertyReference1Impl(
    LazerStyle::class.java, "label", "getLabel()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as LazerStyle).label
}
