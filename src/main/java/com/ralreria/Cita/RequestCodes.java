package com.ralreria.Cita;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one new, so that PendingIntents do not replace each other.
 */
public class RequestCodes {
   private static final AtomicInteger lastCode = new AtomicInteger(1000);

   static int next() {
      return lastCode.incrementAndGet();
   }
}
