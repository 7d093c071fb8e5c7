package com.zalnoren.util.pool;

import java.util.ArrayDeque;
import java.util.function.Supplier;

/**
 * Thread-safe pool of reusable objects.
 * Creates a new object when none is free.
 */
public class ObjectPool {

  private final ArrayDeque<Object> free = new ArrayDeque<>();
  private final Supplier<Object> creator;

  /** @param creator makes a new object when the pool is empty */
  public ObjectPool(Supplier<Object> creator) {
    this.creator = creator;
  }

  /** @return a free object, or a new one */
  public synchronized Object get() {
    Object o = free.poll();
    return o != null ? o : creator.get();
  }

  /** Takes an object back for reuse. */
  public synchronized void release(Object o) {
    free.push(o);
  }
}
