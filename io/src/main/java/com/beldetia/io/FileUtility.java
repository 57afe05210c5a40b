/*
 * Checks whether anything, file or folder, exists at a path, through java.io.File.
 */
package com.beldetia.io;

import java.io.File;

///<summary>File helpers.</summary>
public class FileUtility
{
    ///<summary>Whether the file or folder at path exists.</summary>
    public static boolean exists(String path)
    {
        return new File(path).exists();
    }
}
