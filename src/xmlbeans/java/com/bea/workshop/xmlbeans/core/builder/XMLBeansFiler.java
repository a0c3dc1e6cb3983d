package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

import org.apache.xmlbeans.Filer;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Writes what XMLBeans generates as derived workspace files: Java sources under the generated
 * source root, binaries under the generated class root. Each file is buffered in memory, written
 * when closed (left untouched when its contents are unchanged) and recorded in the builder state.
 */
public final class XMLBeansFiler implements Filer
{
    private final XMLBeansBuilder fBuilder;

    public XMLBeansFiler( XMLBeansBuilder builder )
    {
        fBuilder = builder;
    }

    /**
     * A type name such as com.foo.Bar gives <gen root>/com/foo/Bar.java. Nothing is written when
     * Java generation is skipped.
     */
    public Writer createSourceFile( String typename ) throws IOException
    {
        XMLBeansPrefs prefs = (XMLBeansPrefs) fBuilder.getPrefs();
        if ( prefs.isSkipJavaGeneration() )
            return Writer.nullWriter();
        IFile file = getFile( prefs.getGenRoot().append( typename.replace( '.', '/' ) + ".java" ) );
        try
        {
            return new OutputStreamWriter( new FileBuffer( file ), file.getCharset() );
        }
        catch ( CoreException ce )
        {
            throw new IOException( ce.getMessage(), ce );
        }
    }

    /**
     * A path such as schemaorg_apache_xmlbeans/system/X/index.xsb is taken relative to the
     * generated class root.
     */
    public OutputStream createBinaryFile( String typename ) throws IOException
    {
        XMLBeansPrefs prefs = (XMLBeansPrefs) fBuilder.getPrefs();
        return new FileBuffer( getFile( prefs.getGenClassRoot().append( typename ) ) );
    }

    private static IFile getFile( IPath path )
    {
        return ResourcesPlugin.getWorkspace().getRoot().getFile( path );
    }

    /**
     * Writes the bytes to its file on the first close.
     */
    private final class FileBuffer extends ByteArrayOutputStream
    {
        private final IFile fFile;
        private boolean fClosed;

        FileBuffer( IFile file )
        {
            fFile = file;
        }

        public void close() throws IOException
        {
            if ( fClosed )
                return;
            fClosed = true;
            try
            {
                writeFile( fFile, toByteArray() );
            }
            catch ( CoreException ce )
            {
                throw new IOException( ce.getMessage(), ce );
            }
        }
    }

    private void writeFile( IFile file, byte[] bytes ) throws CoreException
    {
        IXMLBeansState state = (IXMLBeansState) fBuilder.getState();
        IContainer parent = file.getParent();
        if ( parent instanceof IFolder && !parent.exists() )
            XMLBeansEnabler.createFolder( (IFolder) parent, state );
        if ( !file.exists() )
            file.create( new ByteArrayInputStream( bytes ), true, null );
        else if ( !hasContents( file, bytes ) )
            file.setContents( new ByteArrayInputStream( bytes ), IResource.FORCE, null );
        if ( !file.isDerived() )
            file.setDerived( true );
        if ( state != null )
            state.addGenFile( file, Long.valueOf( file.getLocalTimeStamp() ) );
    }

    private static boolean hasContents( IFile file, byte[] bytes )
    {
        try
        {
            InputStream in = file.getContents( true );
            try
            {
                return Arrays.equals( in.readAllBytes(), bytes );
            }
            finally
            {
                in.close();
            }
        }
        catch ( Exception e )
        {
            return false;
        }
    }
}
