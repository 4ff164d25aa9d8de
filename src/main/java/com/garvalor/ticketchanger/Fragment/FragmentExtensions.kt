package com.garvalor.ticketchanger.Fragment

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library 28 Fragment has no requireView: this gives the fragment's view, or throws
 * when it has none yet or any more.
 */
fun Fragment.requireView(): View {
    return view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
}
