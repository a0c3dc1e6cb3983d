/*
 * Declares an empty package-private class with no members.
 */
package com.bea.workshop.xmlbeans.core.builder;

class XMLBeansPreBuildListener$1 {}
