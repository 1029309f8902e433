package com.velsarel.wallet

class SoloTaskByUpdatedAtDescending<T> : Comparator<SoloTask> {
    // Newest first: compares the second task's updatedAt against the first's.
    override fun compare(b: SoloTask, a: SoloTask): Int {
        // compareValues ranks null lowest, so with swapped arguments a null updatedAt sorts last.
        return compareValues(a.updatedAt, b.updatedAt)
    }

}
