/* A plain stand-in for SDL's activity, with only what the project calls: SDL is not rebuilt here. */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/** Hosts the game. */
public class SDLActivity extends Activity {
  protected static SDLActivity mSingleton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Unlike SDL's onCreate, this loads no native libraries and builds no views.
    super.onCreate(savedInstanceState);
    mSingleton = this;
    // SDL starts the game's main with these arguments; here they are only logged.
    Log.i("SDL", "arguments: " + Arrays.toString(getArguments()));
  }

  /** The arguments for the game's main. */
  protected String[] getArguments() {
    return new String[0];
  }
}
