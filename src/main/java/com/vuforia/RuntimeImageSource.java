/*
 * Wraps a native Vuforia runtime image source through its stored handle, passing that handle to
 * VuforiaJNI for each image call; delete releases the native object at most once, and only when
 * this wrapper owns it.
 */
package com.vuforia;

import java.nio.ByteBuffer;

public class RuntimeImageSource {
  protected boolean swigCMemOwn;
  private long swigCPtr;
  
  protected RuntimeImageSource(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(RuntimeImageSource obj) {
    // A null wrapper maps to a zero handle for the native side.
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  protected synchronized void delete() {
    if (swigCPtr != 0L)
    {
      if (swigCMemOwn)
      {
        // Ownership is cleared before the native delete and the handle is zeroed afterwards, so
        // later delete or finalize calls do nothing.
        swigCMemOwn = false;
        VuforiaJNI.delete_RuntimeImageSource(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public boolean equals(Object obj)
  {
    // Equality compares native handles only, so two wrappers around the same native object are
    // equal.
    return ((obj instanceof RuntimeImageSource)) && (((RuntimeImageSource)obj).swigCPtr == swigCPtr);
  }
  
  public boolean setImage(ByteBuffer pixels, int format, Vec2I size, float doubleSize, String name)
  {
    return VuforiaJNI.RuntimeImageSource_setImage(swigCPtr, this, pixels, format, Vec2I.getCPtr(size), size, doubleSize, name);
  }
  
  public boolean setFile(String pngFile, int format, float doubleSize, String name)
  {
    return VuforiaJNI.RuntimeImageSource_setFile(swigCPtr, this, pngFile, format, doubleSize, name);
  }
}
