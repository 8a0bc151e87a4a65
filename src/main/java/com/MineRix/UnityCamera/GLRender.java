/*
 * Renders camera frames from a SurfaceTexture into an offscreen 2D texture that another GL context
 * can sample. setSurfaceTexture builds, in order, an EGL context shared with whichever context is
 * current, a shader program, the quad's vertex data and a framebuffer whose color attachment is
 * outTex, then restores the caller's binding. Each nativeRender call, made with that context
 * current, attaches the SurfaceTexture to a fresh external texture, latches the newest frame,
 * draws a full-screen quad through the framebuffer into outTex and detaches again. getOutTexture
 * hands out the texture name, which the caller's context can use because the two contexts share
 * objects.
 */
package com.MineRix.UnityCamera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLRender {

	String TAG = "UnityCamera.GLRender : ";
	SurfaceTexture mInputSurface;
	/**
	 * Size of outTex and of the viewport in nativeRender; they are read when initFBO allocates the
	 * texture, so at 640x480 each frame fills 307200 texels.
	 */
	int mInputWidth = 640, mInputHeight = 480;
	
	/**
	 * outTex[0] holds the color texture that receives every draw and mFrameBuffer[0] the
	 * framebuffer it is attached to; initFBO creates both.
	 */
	int[] outTex, mFrameBuffer;
	/**
	 * Refilled with a new texture name on each nativeRender call, because detaching the
	 * SurfaceTexture deletes the texture it was attached to.
	 */
	int[] mInputTex;
	FloatBuffer mPositionBuffer, mTexCoordBuffer;
	
	/**
	 * Looked up after a successful link in initProgram; nativeRender uses them without looking
	 * them up again.
	 */
	int aPositionLoc, aTexCoordLoc, sTextureLoc;

	EGLConfig mEGLConfig;
	/**
	 * mSharedContext is the context that was current when initGL ran; it is both the share partner
	 * of mEGLContext and the context setSurfaceTexture makes current again.
	 */
	EGLContext mSharedContext, mEGLContext;
	EGLSurface mEglSurface;
	EGLDisplay mEGLDisplay;

	/**
	 * Order matters: initGL makes the new context current so later GL objects live in it, and
	 * initBuffer must run before initFBO, which writes into outTex. The caller's context is current
	 * again on return, so that RenderThread can make the new one current on its own thread.
	 */
	public void setSurfaceTexture(SurfaceTexture tex){
		mInputSurface = tex;
		EGLDisplay callerDisplay = EGL14.eglGetCurrentDisplay();
		EGLSurface callerDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGLSurface callerRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		
		initGL();
		initProgram();
		initBuffer();
		initFBO();
		EGL14.eglMakeCurrent(callerDisplay, callerDraw, callerRead, mSharedContext);
	}
	
	/**
	 * Asks for an ES 2.0 config that supports pbuffers, with 8 bits each of red, green and blue;
	 * alpha and depth are left at EGL's minimum of zero.
	 */
	final int[] auxConfigAttribs = {
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_NONE
	};
	
	public static void create() {
	}
	
	public void initGL(){
		
		// Sharing with the caller's context lets that context read outTex; when no context is
		// current the method returns with no EGL setup.
		mSharedContext = EGL14.eglGetCurrentContext();
		if (mSharedContext == null || mSharedContext.equals(EGL14.EGL_NO_CONTEXT)) {
			return;
		}
    
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}    
		
		// eglInitialize writes the major version into version[0] and the minor version into
		// version[1].
		int[] version = new int[2];
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			mEGLDisplay = null;
			throw new RuntimeException("unable to initialize EGL14");
		}
		  
		EGLConfig[] auxConfigs = new EGLConfig[1];
		int[] auxConfigsCount = new int[1];
		if (!EGL14.eglChooseConfig(mEGLDisplay, auxConfigAttribs, 0,auxConfigs, 0, auxConfigs.length, auxConfigsCount, 0)) {
			throw new IllegalArgumentException("eglChooseConfig failed "+ GLUtils.getEGLErrorString(EGL14.eglGetError()));
		} 
		// Only the first matching config is taken; when none match, no context or surface is
		// created and nothing is made current.
		if (auxConfigsCount[0] > 0) {
			mEGLConfig = auxConfigs[0];
		 
			int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,  EGL14.EGL_NONE	};
			 
			// Passing mSharedContext as the share context puts outTex and the other GL objects in
			// a namespace the caller's context also sees.
			mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, 
					mSharedContext, contextAttribs, 0);

			// Drawing goes to the FBO, so a 1x1 pbuffer will do; the camera already feeds mInputSurface.
			int[] surfaceAttribs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
			mEglSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs, 0);
			
			if (!EGL14.eglMakeCurrent(mEGLDisplay, mEglSurface, mEglSurface, mEGLContext)) {
				checkGlError("make current");
				throw new RuntimeException("eglMakeCurrent(draw,read) failed");
			}

		}

	}

	/**
	 * Repeats the config choice made in initGL and returns the first match, or null when no config
	 * fits auxConfigAttribs.
	 */
	private EGLConfig chooseEglConfig() {
		EGLConfig[] auxConfigs = new EGLConfig[1];
		int[] auxConfigsCount = new int[1];
		if (!EGL14.eglChooseConfig(mEGLDisplay, auxConfigAttribs, 0, auxConfigs, 0,auxConfigs.length, auxConfigsCount, 0)) {
			throw new IllegalArgumentException("eglChooseConfig failed "+ GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}
		if (auxConfigsCount[0] > 0) {
			return auxConfigs[0];
		}
		return null;
	}

	/**
	 * Compiles both shaders, links them and leaves the program in use; the current program is
	 * per-context state, so nativeRender on RenderThread draws with it without binding it again.
	 * Any failure returns early, leaving the attribute and sampler locations at their earlier
	 * values.
	 */
	public void initProgram(){
		int vertexShader, fragmentShader;
	    int programObject;
	    int[] linked = new int[1];    
	    // The rotation expression simplifies to mat2(c, s, -s, c): for rotation 0, s is 0 and c is
	    // 1, so (0.5*I + 0.5) * 2 - 1 gives the identity, while rotation 0.5 turns coordinates a
	    // quarter turn about the texture centre (0.5, 0.5). mirror 0 gives a factor of -1 that
	    // flips x about that centre; mirror 1 leaves it unchanged.
	    String vShaderStr =  
	    		"#version 100                                       \n"
	    		+"precision lowp float;                              \n"
	            + "attribute vec2 a_position;                         \n"
	            + "attribute vec2 a_texcoord;                         \n"
	            + "varying vec2 v_texcoord;                           \n"
	            + "uniform float rotation;                            \n"
	            + "uniform float mirror;                              \n"
	            + "void main() {                                      \n"
	            + "   gl_Position = vec4(a_position, 0.0, 1.0);       \n"
	            + "   float t = 3.1415926 * rotation;                 \n"
	            + "   float s = sin(t);                               \n"
	            + "   float c = cos(t);                               \n"
	            + "   mat2 m_rotation = (0.5 * mat2(c, s, -s, c) + mat2(0.5, 0.5, 0.5, 0.5)) * 2.0 - mat2(1.0, 1.0, 1.0, 1.0);    \n"
	            + "   mat2 m_mirror = mat2(mirror * 2.0 - 1.0, 0.0, 0.0, 1.0);    \n"
	            + "   v_texcoord = a_texcoord - vec2(0.5, 0.5);       \n"
	            + "   v_texcoord = v_texcoord * m_rotation;           \n"
	            + "   v_texcoord = v_texcoord * m_mirror;             \n"
	            + "   v_texcoord = v_texcoord + vec2(0.5, 0.5);       \n"
	            + "}                                                  \n";

	    // A SurfaceTexture's image is an external texture, readable only through
	    // samplerExternalOES, which is why the extension line is required.
	    String fShaderStr =
	    		"#version 100                                       \n"
	        	+"#extension GL_OES_EGL_image_external : require     \n"
        		+"precision lowp float;                              \n"
	            + "uniform samplerExternalOES sTexture;               \n"
	            + "varying vec2 v_texcoord;                           \n"
	            + "void main () {                                     \n"
	            + "   gl_FragColor = texture2D(sTexture, v_texcoord); \n"
	            + "}                                                  \n";
     
	    // Load the vertex/fragment shaders
	    vertexShader = loadShader ( GLES20.GL_VERTEX_SHADER, vShaderStr );
	    // loadShader returns 0 for any failure, so a 0 ends setup here.
	    if ( 0 == vertexShader )
	    	return;

	    fragmentShader = loadShader ( GLES20.GL_FRAGMENT_SHADER, fShaderStr );
	    if ( 0 == fragmentShader )
	    {
	    	// The vertex shader already compiled, so it is deleted before giving up.
	    	GLES20.glDeleteShader ( vertexShader );
	    	return;
	    }

	    // Create the program object
	    programObject = GLES20.glCreateProgram ( );
	    // checkGlError throws on any pending GL error, so the 0 check below is reached only when
	    // glCreateProgram failed without raising one.
	    checkGlError("Failed to create program");
	    if ( 0 == programObject )
	    {
	        return;
	    }

	    GLES20.glAttachShader ( programObject, vertexShader );
	    GLES20.glAttachShader ( programObject, fragmentShader  );

	    // Link the program
	    GLES20.glLinkProgram ( programObject );
	    checkGlError("Failed to link program");

	    // Check the link status
	    GLES20.glGetProgramiv( programObject, GLES20.GL_LINK_STATUS, linked, 0 );
	    
	    if ( 0 == linked[0] )
	    {
	       
	        GLES20.glDeleteProgram ( programObject );
	        return;
	    }
	    
	    aPositionLoc = GLES20.glGetAttribLocation(programObject, "a_position");
	    aTexCoordLoc = GLES20.glGetAttribLocation(programObject, "a_texcoord");
	    sTextureLoc = GLES20.glGetUniformLocation(programObject, "sTexture");
	    GLES20.glUseProgram(programObject);
	}
	

	void initBuffer(){
		
		// Holders for GL names, which glGenTextures fills later, and the quad's vertex arrays.
		outTex = new int[1];
		mInputTex = new int[1];
		// 32 bytes hold 8 floats: four (x, y) corners in the order bottom-left, bottom-right,
		// top-left, top-right, so a 4-vertex triangle strip covers clip space from -1 to 1.
		// position(0) rewinds the buffer so glVertexAttribPointer reads from the first float.
		mPositionBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mPositionBuffer.put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 }).position(0);
		mTexCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Texture coordinates follow the same corner order, mapping (-1,-1) to (0,0) and (1,1) to
		// (1,1).
		mTexCoordBuffer.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }).position(0);
	    
	}
	
	/**
	 * Needs a current context and the outTex array from initBuffer; after logging, returns false
	 * when the framebuffer is incomplete, and leaves the framebuffer bound either way.
	 */
	public boolean initFBO() {
		// 创建空的纹理
		GLES20.glGenTextures(1, outTex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outTex[0]);
		// Passing null allocates mInputWidth x mInputHeight RGBA storage without uploading data;
		// at 640x480 that is 640*480*4 = 1228800 bytes.
		GLES20.glTexImage2D(
				GLES20.GL_TEXTURE_2D,
				0,
				GLES20.GL_RGBA,
				mInputWidth, mInputHeight,
				0,
				GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE,
				null
				);
		// Clamp wrapping and a minifying filter without mipmaps keep this non-power-of-two texture
		// complete under ES 2.0; the default minifying filter expects mipmaps, which this texture
		// lacks.
		GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE
				);
		GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE
				);
		GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR
				);
		GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR
				);
		
		// 创建FBO
		mFrameBuffer = new int[1];
		GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);

		// 把新创建的纹理绑定到FBO上
		GLES20.glFramebufferTexture2D(
				GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D,
				outTex[0],
				0
				);
		
        // 检测FBO状态是否完备
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) 
        {
        	Log.e(TAG, "bind FBO failed！");
        	
            return false;
        }
		
        return true;
	}

	
	/**
	 * Must run with this object's context current, which RenderThread arranges; binding
	 * mFrameBuffer makes the draw land in outTex instead of the 1x1 pbuffer.
	 */
	public boolean nativeRender(){
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);  
        // A new name is needed on each call because detachFromGLContext at the end deletes the
        // previous texture, and attachToGLContext needs a name to bind the SurfaceTexture to.
        GLES20.glGenTextures(1, mInputTex, 0);  
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mInputTex[0]); 
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        
        
        // Points the sampler at texture unit 0, the unit made active above, which holds the
        // external texture.
        GLES20.glUniform1i(sTextureLoc, 0);  
        mInputSurface.attachToGLContext(mInputTex[0]);
        // Latches the newest camera frame into mInputTex; attachToGLContext must come first
        // because the SurfaceTexture starts each call detached.
        mInputSurface.updateTexImage();

		// The viewport matches outTex's size, so the quad fills the whole texture.
		GLES20.glViewport(0, 0, mInputWidth, mInputHeight);	
		
	    GLES20.glEnableVertexAttribArray ( aPositionLoc );
	    GLES20.glVertexAttribPointer ( aPositionLoc, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
	    GLES20.glEnableVertexAttribArray ( aTexCoordLoc );
	    GLES20.glVertexAttribPointer ( aTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
	          
	    GLES20.glDrawArrays ( GLES20.GL_TRIANGLE_STRIP, 0, 4);

	    GLES20.glDisableVertexAttribArray(aPositionLoc);  
        GLES20.glDisableVertexAttribArray(aTexCoordLoc);  
        
        // glFinish blocks until the draw completes, so outTex holds the whole frame before the
        // texture is detached and the caller's context samples it.
        GLES20.glFinish();
        mInputSurface.detachFromGLContext() ;
        return true;
	}

	
	/**
	 * Returns the compiled shader name, or 0 when creation or compilation fails; a shader that
	 * failed to compile is deleted here, so the caller has nothing to clean up.
	 */
	private static int loadShader ( int type, String shaderSrc )
	{
	    int shader;
	    int[] compiled = new int[1];

	    // Create the shader object
	    shader = GLES20.glCreateShader ( type );
	    checkGlError("Unable to create shader object");

	    if ( 0 == shader )
	    {
	        return 0;
	    }

	    // Load the shader source
	    GLES20.glShaderSource ( shader, shaderSrc );

	    // Compile the shader
	    GLES20.glCompileShader ( shader );

	    // Check the compile status
	    GLES20.glGetShaderiv ( shader, GLES20.GL_COMPILE_STATUS, compiled, 0 );

	    if ( 0 == compiled[0] )
	    {
	        GLES20.glDeleteShader ( shader );
	        return 0;
	    }

	    return shader;
	}
	
	/**
	 * Logs the first pending error in hex and throws, so the loop body runs at most once.
	 */
	public static void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e("KKK1", op + ": glGetError: 0x" + Integer.toHexString(error));
			throw new RuntimeException("glGetError encountered (see log)");
		}
	}
	
	/**
	 * Valid only after setSurfaceTexture has run initBuffer and initFBO; the name belongs to the
	 * namespace shared with the context that was current during setup.
	 */
	public int getOutTexture(){
		return outTex[0];
	}
	
}
