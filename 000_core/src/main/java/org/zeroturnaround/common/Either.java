package org.zeroturnaround.common;

import java.io.Serializable;

/**
 * One of two values: a left (by convention the failure, e.g. a message) or a right (the result).
 */
public final class Either<L, R> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<L, R>(value, null, false);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<L, R>(null, value, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  /** @throws IllegalStateException if this is a right */
  public L getLeft() {
    if (isRight)
      throw new IllegalStateException("Either is right: " + right);
    return left;
  }

  /** @throws IllegalStateException if this is a left */
  public R getRight() {
    if (!isRight)
      throw new IllegalStateException("Either is left: " + left);
    return right;
  }

  @Override
  public String toString() {
    return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
  }
}
