package com.draviza.sdk.util

import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * Reads objects saved by an earlier build: a class whose serialVersionUID changed since is read
 * with the local class description instead of failing.
 */
class CompatibleInputStream(input: InputStream) : ObjectInputStream(input) {
    override fun readClassDescriptor(): ObjectStreamClass {
        val saved = super.readClassDescriptor()
        val local = try {
            // A class missing here keeps its saved description, and reading its data then fails as
            // usual.
            ObjectStreamClass.lookup(Class.forName(saved.name))
        } catch (e: ClassNotFoundException) {
            null
        }
        // Only a differing UID is overridden. The stream is then read with the local field layout,
        // so that layout must still match the saved one.
        return if (local != null && local.serialVersionUID != saved.serialVersionUID) local else saved
    }
}
