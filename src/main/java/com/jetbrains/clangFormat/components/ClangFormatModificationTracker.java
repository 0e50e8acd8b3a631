/*
 * One process-wide counter, shared through getInstance(). incModificationCount() raises it
 * atomically, and getModificationCount() reads it, so any value cached against an older count can
 * tell that something has changed since.
 */
package com.jetbrains.clangFormat.components;

import com.intellij.openapi.util.ModificationTracker;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * One application-wide tracker: every change to clang-format files or ClangFormat settings bumps it.
 */
public final class ClangFormatModificationTracker implements ModificationTracker {
  private static final ClangFormatModificationTracker INSTANCE = new ClangFormatModificationTracker();

  private final AtomicLong myCount = new AtomicLong();

  @NotNull
  public static ClangFormatModificationTracker getInstance() {
    return INSTANCE;
  }

  public void incModificationCount() {
    myCount.incrementAndGet();
  }

  @Override
  public long getModificationCount() {
    return myCount.get();
  }
}
