/*
 * Stores one file's index, name and size in an immutable record.
 */
package me.prilevan.mobile.host;

public final class FileInfo {
    private final int index;
    private final String name;
    /**
     * Boxed Long, so it may be null; callers must check it before unboxing.
     */
    private final Long size;

    public FileInfo(int index, String name, Long size) {
        this.index = index;
        this.name = name;
        this.size = size;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getName() {
        return this.name;
    }

    public final Long getSize() {
        return this.size;
    }
}
