/*
 * Starts with a copy of another instance's entries. The Int constructor ignores its value and
 * copies from an empty instance.
 */
package viewmodel

public class MutableCreationExtras : CreationExtras {
    /**
     * Construct CreationExtras with initial elements from another [CreationExtras].
     */
    public constructor(initialExtras: CreationExtras) {
        this.extras.putAll(initialExtras.extras)
    }

    public constructor(ignored: Int) : this(object : CreationExtras() {})
}
