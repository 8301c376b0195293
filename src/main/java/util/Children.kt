package util

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children as viewChildren

/** The group's child views in order (androidx.core's). */
val ViewGroup.children: Sequence<View>
    get() = viewChildren
