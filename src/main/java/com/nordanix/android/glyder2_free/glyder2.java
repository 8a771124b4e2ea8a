/*
 * Declares an empty subclass, so all its behavior comes from GameLet.
 */
package com.nordanix.android.glyder2_free;

import com.nordanix.android.GameLet;

public class glyder2 extends GameLet
{
}
