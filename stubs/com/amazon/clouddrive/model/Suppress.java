// Stand-in for Amazon Cloud Drive's Suppress (checks an upload may skip).
package com.amazon.clouddrive.model;

public enum Suppress {
    Deduplication
}
