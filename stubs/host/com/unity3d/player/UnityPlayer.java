// Stand-in for Unity's player, the host program that loads these plug-ins: only the Activity that
// the Unity host sets when it starts.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
