package com.bea.workshop.xmlbeans.core.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jst.j2ee.internal.project.ManifestFileCreationAction;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;

/**
 * Utility for adding optional packages to the MANIFEST
 */
public final class OptionalPackageUtil
{
    /**
     * Describes one optional package in the manifest. The list name is both the token in
     * Extension-List and the prefix of its own attributes; for example, "jsr173_api" yields the
     * attribute "jsr173_api-Extension-Name".
     */
    public static class OptionalPackage
    {
        private final String fListName;
        private final String fExtensionName;
        private final String fSpecVersion;

        /**
         * specVersion may be null. In that case no Specification-Version attribute is written for
         * the package.
         */
        public OptionalPackage(String listName, String extensionName, String specVersion)
        {
            this.fListName = listName;
            this.fExtensionName = extensionName;
            this.fSpecVersion = specVersion;
        }

        public String getListName()
        {
            return this.fListName;
        }

        public String getExtensionName()
        {
            return this.fExtensionName;
        }

        public String getSpecVersion()
        {
            return this.fSpecVersion;
        }
    }

    /**
     * Adds the given optional packages to the manifest, if they don't already exist
     * 
     * @param project the project
     * @param pkgs the packages to add
     */
    public static void addOptionalPackagesToManifest(IProject project,
            Collection<OptionalPackage> pkgs) throws IOException, CoreException
    {
        // Get the manifest file
        IPath manifestPath = getManifestPath(project);
        IFile manifestIFile = ResourcesPlugin.getWorkspace().getRoot().getFile(manifestPath);
        // A missing manifest is created first so that the read below has a file to parse.
        if (!manifestIFile.exists())
        {
            ManifestFileCreationAction.createManifestFile(manifestIFile, project);
        }

        // read the manifest
        File manifestFile = manifestIFile.getRawLocation().toFile();
        Manifest manifest = readManifestFile(manifestFile);

        // load the extension list
        Attributes attribs = manifest.getMainAttributes();

        // Add the list names. For any libs already in the list, strip from the
        // set of extensions to add.
        StringBuffer extensionList = new StringBuffer();
        // This is null when the manifest has no Extension-List yet. The buffer then starts empty
        // and the first appended name gets a leading space, as in " apache_xbean".
        String currentValue = attribs.getValue(Attributes.Name.EXTENSION_LIST);

        if (currentValue != null)
            extensionList.append(currentValue);

        // The presence check looks only at the value that was read, so a package listed twice in
        // pkgs is appended twice.
        String currentList = extensionList.toString();
        for (Iterator<OptionalPackage> i = pkgs.iterator(); i.hasNext();)
        {
            OptionalPackage pkg = i.next();

            // A package counts as present when its list name is a whole token of the current
            // value. Present packages are removed from the caller's collection, so pkgs must be
            // modifiable. Afterwards it holds only the packages this call added.
            if ((" " + currentList + " ").contains(" " + pkg.getListName() + " ")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                i.remove();
            else
            {
                extensionList.append(" "); //$NON-NLS-1$
                extensionList.append(pkg.getListName());
            }
        }

        // Set the extension list attribute
        attribs.putValue(Attributes.Name.EXTENSION_LIST.toString(), extensionList.toString());

        // Add the extension info for all the packages
        for (OptionalPackage pkg : pkgs)
        {
            // Only newly added packages reach this loop, so attributes of packages already listed
            // are left unchanged.
            attribs.putValue(pkg.getListName() + "-" + Attributes.Name.EXTENSION_NAME, //$NON-NLS-1$
                    pkg.getExtensionName());
            if (pkg.getSpecVersion() != null)
            {
                attribs.putValue(pkg.getListName() + "-" + Attributes.Name.SPECIFICATION_VERSION, //$NON-NLS-1$
                        pkg.getSpecVersion());
            }
        }

        // Write the manifest file
        writeManifestFile(manifestFile, manifest);
    }

    /**
     * The stream is closed even when parsing throws.
     */
    private static Manifest readManifestFile(File manifestFile) throws IOException
    {
        Manifest manifest = null;

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(manifestFile);
            manifest = new Manifest(fis);
        }
        finally
        {
            if (fis != null)
                fis.close();
        }

        return manifest;
    }

    /**
     * Opening the stream truncates the file, so a failure in write leaves the manifest partly
     * written.
     */
    private static void writeManifestFile(File manifestFile, Manifest manifest) throws IOException
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(manifestFile);
            manifest.write(fos);
            fos.flush();
        }
        finally
        {
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Resolves META-INF/MANIFEST.MF under the component's root folder as a full workspace path.
     */
    private static IPath getManifestPath(IProject project)
    {
        IVirtualComponent vcomp = ComponentCore.createComponent(project);
        IVirtualFolder vfolder = vcomp.getRootFolder().getFolder("META-INF"); //$NON-NLS-1$
        return vfolder.getUnderlyingFolder().getFullPath().append("MANIFEST.MF"); //$NON-NLS-1$
    }

    /**
     * Removes the given optional packages and their extension info from the manifest
     * 
     * @param project the project
     * @param pkgs the packages to remove
     */
    public static void removeOptionalPackagesFromManifest(IProject project,
            Collection<OptionalPackage> pkgs) throws IOException, CoreException
    {
        // Get the manifiest file
        IPath manifestPath = getManifestPath(project);
        IFile manifestIFile = ResourcesPlugin.getWorkspace().getRoot().getFile(manifestPath);
        File manifestFile = manifestIFile.getRawLocation().toFile();

        // if manifest doesn't exist or doesn't contain any extension, then
        // return
        if (!manifestIFile.exists())
            return;

        // read the manifest
        Manifest manifest = readManifestFile(manifestFile);

        // load the extension list
        Attributes attribs = manifest.getMainAttributes();
        // With no Extension-List there is nothing to remove, and the file is not rewritten.
        String currentList = attribs.getValue(Attributes.Name.EXTENSION_LIST);
        if (currentList == null)
            return;

        // Build the new list by culling the packages that are being removed
        StringBuffer extensionList = new StringBuffer();
        // Splitting on spaces skips leading, trailing and repeated spaces, so no empty tokens
        // appear.
        StringTokenizer st = new StringTokenizer(currentList, " "); //$NON-NLS-1$
        while (st.hasMoreTokens())
        {
            String listName = st.nextToken();

            boolean add = true;
            for (OptionalPackage pkg : pkgs)
            {
                // This compares whole tokens, like the check used when adding.
                if (listName.equals(pkg.getListName()))
                {
                    add = false;
                    break;
                }
            }

            // Each kept name is followed by a space, e.g. "a b ". If every name is removed, the
            // attribute stays with an empty value.
            if (add)
            {
                extensionList.append(listName);
                extensionList.append(" "); //$NON-NLS-1$
            }
        }
        // Set the extension list attribute
        attribs.putValue(Attributes.Name.EXTENSION_LIST.toString(), extensionList.toString());

        // Remove the extension info for all the removed packages
        for (OptionalPackage pkg : pkgs)
        {
            // Drops every main attribute whose name begins with the list name and a dash, that is
            // the package's own entries.
            for (Iterator<?> i = attribs.keySet().iterator(); i.hasNext();)
            {
                Attributes.Name name = (Attributes.Name) i.next();
                if (name.toString().startsWith(pkg.getListName() + "-")) //$NON-NLS-1$
                    i.remove();
            }
        }

        // Write the manifest file
        writeManifestFile(manifestFile, manifest);
    }
}
