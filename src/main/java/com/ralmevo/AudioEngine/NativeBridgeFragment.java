/*
 * Marks every saved state with a flag so that onCreate can tell a system recreation from a fresh
 * creation. Subclasses ask isStaleRestore before using their native handle, and a stale fragment
 * drops the retained status it would otherwise bring back.
 */
package com.ralmevo.AudioEngine;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the fragments that hand results to a native handle. When the system recreates one from
 * saved state, it was built through the no-arg constructor and the handle it was built with is gone.
 */
public class NativeBridgeFragment extends Fragment
{
    private static final String SAVED_KEY = "NativeBridgeFragment.saved";
    private boolean m_staleRestore;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // True only when a saved bundle exists and carries the flag that onSaveInstanceState
        // wrote; a first creation gets a null bundle and is false.
        m_staleRestore = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_KEY);
        // The saved state brings back the retain flag too; a fragment without its handle is not kept.
        if (m_staleRestore) setRetainInstance(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The system hands an empty state back as null, so this marks that there was one.
        outState.putBoolean(SAVED_KEY, true);
    }

    protected boolean isStaleRestore()
    {
        return m_staleRestore;
    }
}
