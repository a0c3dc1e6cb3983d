// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.util;

/**
 * Two values held together.
 */
public final class Pair<A, B>
{
  private final A first;
  private final B second;

  public Pair( A first, B second )
  {
    this.first = first;
    this.second = second;
  }

  public A getFirst()
  {
    return first;
  }

  public B getSecond()
  {
    return second;
  }
}
