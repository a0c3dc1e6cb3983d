/*
 * Declares an incremental XMLBeans builder that, on top of the shared incremental contract, can
 * tell whether a resource delta holds changes relevant to it.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IIncrementalBuilder;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

/**
 * Interface definition for an incremental XMLBeans builder.
 * 
 */
public interface IXMLBeansIncrementalBuilder extends IIncrementalBuilder {
	public boolean hasRelevantChanges(IResourceDelta delta) throws CoreException;
}
