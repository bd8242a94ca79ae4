/*
 * Builds a five-line text snapshot of the JVM heap and native heap figures, each in bytes.
 */
package com.calnozo.goldfinger.utils;

import android.os.Debug;

public class MemoryUtils {

    /**
     * Joins the lines with newlines and adds none after the last one; because each Runtime call
     * reads fresh values, the figures can disagree slightly.
     */
    public static String outputMemoryState() {
        String runtimeTotal = "Runtime Total Memory: " + Runtime.getRuntime().totalMemory();
        // Computes used memory as total minus free; for example, a total of 64 MB with 24 MB free
        // gives 40 MB.
        String runtimeUsed = "Allocated VM Memory: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        String runtimeFree = "Free VM Memory: " + Runtime.getRuntime().freeMemory();
        String maxHeapSize = "VM Heap Size Limit: " + Runtime.getRuntime().maxMemory();
        String nativeHeapAlloc = "Native Allocated Memory: " + Debug.getNativeHeapAllocatedSize();

        return runtimeTotal + "\n" + runtimeUsed + "\n" + runtimeFree + "\n" + maxHeapSize + "\n" + nativeHeapAlloc;
    }
}
