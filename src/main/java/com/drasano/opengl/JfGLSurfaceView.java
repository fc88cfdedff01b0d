/*
 * Callers on any thread hand in Y, U and V planes with setFrame, or call clear or
 * setFrameRotation; each stores state and calls requestRender. On the GL thread the renderer
 * snapshots the frame under frameLock and uploads the three planes as textures on every draw. It
 * then draws one full-view quad, applying the rotation to the texture coordinates.
 */
package com.drasano.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows planar I420 frames: three GL_LUMINANCE textures converted to RGB (BT.601) in a fragment
 * shader. Renders only when a frame, clear or rotation arrives; all GL calls run on the GL thread
 * once a surface exists.
 */
public class JfGLSurfaceView extends GLSurfaceView {

    /**
     * Rotation turns texture coordinates about the centre (0.5, 0.5). At 90 degrees the matrix
     * built in onDrawFrame maps (1, 0.5) to (0.5, 1).
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "uniform mat2 uRotation;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = uRotation * (aTexCoord - 0.5) + 0.5;\n"
                    + "}\n";

    /**
     * Limited-range BT.601: Y is rescaled from 16..235, and U and V are centred on 128, all as
     * fractions of 255. For example, Y 235 with U and V 128 gives 1.164 * (0.922 - 0.0625) ≈ 1.0
     * in every channel, which is white.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sY;\n"
                    + "uniform sampler2D sU;\n"
                    + "uniform sampler2D sV;\n"
                    + "void main() {\n"
                    + "  float y = 1.164 * (texture2D(sY, vTexCoord).r - 0.0625);\n"
                    + "  float u = texture2D(sU, vTexCoord).r - 0.5;\n"
                    + "  float v = texture2D(sV, vTexCoord).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
                    + "}\n";

    // Triangle strip over the whole view; texture row 0 is the top of the picture.
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Pairs with POSITIONS by index, so the top-left vertex (-1, 1) samples (0, 0), the first
     * uploaded row.
     */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * Guards the three planes and the size together, so a draw never pairs new planes with an old
     * size.
     */
    private final Object frameLock = new Object();
    private byte[] y, u, v;
    private int frameWidth, frameHeight;
    private volatile int rotation;

    public JfGLSurfaceView(Context context) {
        this(context, null);
    }

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        // setRenderMode works only once a renderer is set, so this order is required.
        setRenderer(new YuvRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Keeps the frame (the arrays are not copied) and asks for a redraw. Any thread.
     */
    public void setFrame(byte[] y, byte[] u, byte[] v, int width, int height) {
        // As the arrays are kept, their contents must stay unchanged until the next setFrame or
        // clear. Y must hold width*height bytes, and U and V (width/2)*(height/2) each.
        synchronized (frameLock) {
            this.y = y;
            this.u = u;
            this.v = v;
            frameWidth = width;
            frameHeight = height;
        }
        requestRender();
    }

    /**
     * Drops the frame; the view turns black.
     */
    public void clear() {
        synchronized (frameLock) {
            // onDrawFrame tests only the Y plane, so a null Y is what blanks the view.
            y = u = v = null;
        }
        requestRender();
    }

    /**
     * Picture rotation in degrees (multiples of 90).
     */
    public void setFrameRotation(int degrees) {
        rotation = degrees;
        requestRender();
    }

    private class YuvRenderer implements GLSurfaceView.Renderer {
        /**
         * Indexes 0, 1 and 2 hold Y, U and V and match the texture units used in upload.
         */
        private final int[] textures = new int[3];
        private final FloatBuffer positions = floatBuffer(POSITIONS);
        private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);
        private int program;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on each new EGL context, so the program and textures are rebuilt here; objects
            // from an earlier context are gone.
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            GLES20.glGenTextures(3, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                // Linear filtering without mipmaps, together with CLAMP_TO_EDGE, keeps
                // non-power-of-two sizes such as 640x480 usable in OpenGL ES 2.0.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            // Rows are read tightly packed. With the default alignment of 4, a plane 319 bytes
            // wide would be read with a pad byte per row and shear.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            byte[] fy, fu, fv;
            int w, h;
            synchronized (frameLock) {
                fy = y;
                fu = u;
                fv = v;
                w = frameWidth;
                h = frameHeight;
            }
            if (fy == null) {
                return;
            }
            GLES20.glUseProgram(program);
            upload(0, fy, w, h, "sY");
            // Chroma is half size in both directions, and odd sizes round down, so 641x481 uploads
            // 320x240.
            upload(1, fu, w / 2, h / 2, "sU");
            upload(2, fv, w / 2, h / 2, "sV");
            double angle = Math.toRadians(rotation);
            // Rounding gives exact 0 and ±1 for multiples of 90. For example, 270 degrees yields
            // cos 0 and sin -1 instead of tiny non-zero values.
            float cos = (float) Math.round(Math.cos(angle)), sin = (float) Math.round(Math.sin(angle));
            // Column-major with no transpose, which gives the columns (cos, sin) and (-sin, cos).
            GLES20.glUniformMatrix2fv(GLES20.glGetUniformLocation(program, "uRotation"), 1, false,
                    new float[]{cos, sin, -sin, cos}, 0);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private void upload(int unit, byte[] plane, int width, int height, String sampler) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
            // Redefining the texture on every draw follows any change of frame size.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // glVertexAttribPointer reads from native memory, so the buffer is direct, in native byte
        // order, at 4 bytes per float. position(0) rewinds it after put so reading starts at the
        // first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
