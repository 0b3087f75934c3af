package com.lorsalix.myreader.Act;

/**
 * The base of a screen that shares through Driver.ShareHelper.
 */
public class ActShareable extends ActivityEx
{
    public ActShareable(String className)
    {
        super(className);
    }
}
