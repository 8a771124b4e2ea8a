// Stand-in for EGL (no GL driver here): it takes the place of android-all's EGLContext on the test
// classpath, so that EGLContext.getEGL() gives a small EGL10 whose only state is the pending error
// that eglGetError() reports once (EGL_SUCCESS unless a run sets lost, as a device losing its GL
// context would). Every other call does nothing.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	private static final StandInEGL EGL_INSTANCE = new StandInEGL();

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	/** Makes the next eglGetError() answer EGL_CONTEXT_LOST. */
	public static void loseContext()
	{
		EGL_INSTANCE.pendingError = EGL11.EGL_CONTEXT_LOST;
	}

	private static class StandInEGL implements EGL10
	{
		volatile int pendingError = EGL_SUCCESS;

		public int eglGetError()
		{
			int error = pendingError;
			pendingError = EGL_SUCCESS;
			return error;
		}

		public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { return false; }
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return EGL_NO_CONTEXT; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return EGL_NO_SURFACE; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return EGL_NO_SURFACE; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return EGL_NO_SURFACE; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
		public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
		public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
		public EGLSurface eglGetCurrentSurface(int r) { return EGL_NO_SURFACE; }
		/**
		 * Real EGL gives a usable display for EGL_DEFAULT_DISPLAY, but this stub always answers
		 * EGL_NO_DISPLAY. Every call here except eglGetError reports failure or "none".
		 */
		public EGLDisplay eglGetDisplay(Object d) { return EGL_NO_DISPLAY; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object b) { return false; }
	}
}
