/*
 * Lets list rows report whether they are section headers.
 */
package com.talmetro.guardian;

public interface ListViewItem {
    boolean isSection();
}
