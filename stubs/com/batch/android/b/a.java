// Stands in for the annotation of the same name in the Batch SDK, which no registry serves here.
package com.batch.android.b;

public @interface a
{
}
