// Stand-in for the com.bea.workshop.common library, which can't be had: see README.md.
package com.bea.workshop.common.builder.core;

/**
 * The state a builder keeps between builds. Builders define what it holds.
 */
public interface IBuilderState
{
}
