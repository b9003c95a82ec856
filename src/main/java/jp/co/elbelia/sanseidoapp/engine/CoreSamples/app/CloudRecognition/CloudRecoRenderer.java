/*
 * Draws the AR camera frame. onSurfaceCreated builds the shader program, generates a texture name
 * for the view model's 2D object and loads the play icon. onSurfaceChanged sets up a perspective
 * projection. Each frame is bracketed by begin and end on the tracker renderer. If nothing is
 * tracked, the view model is told so. Otherwise the first result's target name is looked up in the
 * database and passed on, any texture the view model has queued is uploaded, and the play icon and
 * the object image are drawn at offsets from the target's pose.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.TrackableResult;
import com.vuforia.Tool;

import jp.co.elbelia.sanseidoapp.db.DbManager;
import jp.co.elbelia.sanseidoapp.engine.SampleApplication.utils.Texture;

/**
 * AR画面の描画: フレーム毎に認識結果をARCameraViewModelに渡し、再生アイコンとパターンBの画像を
 * ターゲットの上に描く
 */
class CloudRecoRenderer implements GLSurfaceView.Renderer {

    /**
     * Places each vertex by the combined model-view-projection matrix and passes its texture
     * coordinate on to the fragment stage.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 mvp; attribute vec4 position; attribute vec2 texCoord; varying vec2 uv;"
                    + " void main() { gl_Position = mvp * position; uv = texCoord; }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float; uniform sampler2D tex; varying vec2 uv;"
                    + " void main() { gl_FragColor = texture2D(tex, uv); }";
    // 中心を原点とする一辺1の四角形 (x, y, z, u, v)
    private static final float[] QUAD = {
            -0.5f, -0.5f, 0f, 0f, 0f,
            0.5f, -0.5f, 0f, 1f, 0f,
            -0.5f, 0.5f, 0f, 0f, 1f,
            0.5f, 0.5f, 0f, 1f, 1f,
    };
    /**
     * Scales the unit quad to 100 units wide in the target's pose coordinates.
     */
    private static final float OBJECT_SIZE = 100f;

    private final Context context;
    private final ARCameraViewModel viewModel;
    private final DbManager dbManager;
    /**
     * glVertexAttribPointer with a Buffer needs direct memory in native byte order: 20 floats × 4
     * bytes gives 80 bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * Filled by onSurfaceChanged and read by every draw.
     */
    private final float[] projection = new float[16];
    private Texture playIcon;
    private int program;

    CloudRecoRenderer(Context context, ARCameraViewModel viewModel, DbManager dbManager) {
        this.context = context;
        this.viewModel = viewModel;
        this.dbManager = dbManager;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        // One texture name is generated for the 2D object and handed to the view model, so it
        // already exists in this GL context before any object texture is uploaded.
        int[] textureIdFor2DObject = new int[1];
        GLES20.glGenTextures(1, textureIdFor2DObject, 0);
        viewModel.renderSetGeneratedTextureId(textureIdFor2DObject);

        playIcon = Texture.loadTextureFromApk("play_icon.png", context.getAssets());
        // Gives the loaded icon a texture name from this context before uploading its pixels.
        GLES20.glGenTextures(1, playIcon.mTextureID, 0);
        upload(playIcon);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Math.max guards against a zero height. A 1080×1920 surface gives aspect 0.5625, so the
        // frustum spans x from -0.5625 to 0.5625 and y from -1 to 1.
        float aspect = (float) width / Math.max(height, 1);
        Matrix.frustumM(projection, 0, -aspect, aspect, -1f, 1f, 2f, 5000f);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Every begin is paired with the end at the bottom of this method, whichever branch runs.
        State state = Renderer.getInstance().begin();
        if (state.getNumTrackableResults() == 0) {
            viewModel.renderOnGotNoTrackables();
        } else {
            // Only the first result is used, even when several targets are tracked.
            TrackableResult result = state.getTrackableResult(0);
            String name = result.getTrackable().getName();
            // Resets the activity's no-detect timer count on every frame that tracks a target.
            viewModel.setNoDetectCounter(0);
            MetadataObj metadata = dbManager.getMetaData(name);
            // Without metadata the view model is not told about the target, but queued uploads and
            // drawing below still run.
            if (metadata != null) {
                viewModel.renderOnGotTrackable(metadata, name);
            }

            // Texture uploads happen here because GL calls are valid only on this render thread;
            // the view model is told once the upload is done.
            Texture toUpload = viewModel.renderGetTextureToUpload();
            if (toUpload != null) {
                upload(toUpload);
                viewModel.renderOnTextureUploaded();
            }
            if (viewModel.renderShouldRenderObject()) {
                float[] pose = Tool.convertPose2GLMatrix(result.getPose()).getData();
                // The play icon is always drawn when rendering is on; the object image follows
                // only if the view model has one.
                draw(playIcon, pose, viewModel.renderGetPlayButtonPositionAdjustment());
                Texture object = viewModel.renderGet2DObjectTexture();
                if (object != null) {
                    draw(object, pose, viewModel.renderGetMainImagePositionAdjustment());
                }
            }
        }
        Renderer.getInstance().end();
    }

    /**
     * Returns the shader handle; the GL reports no compile status back to the caller here.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Uploads RGBA bytes with linear filtering, so mData must hold width × height × 4 bytes.
     */
    private static void upload(Texture texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureID[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture.mWidth, texture.mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture.mData);
    }

    // ターゲットの姿勢から adjustment だけずらした位置に texture を描く
    private void draw(Texture texture, float[] pose, float[] adjustment) {
        // Works on a copy so the caller's pose array is left unchanged.
        float[] modelView = pose.clone();
        // Translating before scaling keeps the adjustment in pose units, unaffected by
        // OBJECT_SIZE.
        Matrix.translateM(modelView, 0, adjustment[0], adjustment[1], adjustment[2]);
        // Keeps the texture's aspect ratio: a 200×100 texture becomes a 100×50 quad.
        Matrix.scaleM(modelView, 0, OBJECT_SIZE, OBJECT_SIZE * texture.mHeight / texture.mWidth, 1f);
        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0);

        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        // put left the buffer position at its end. Positions 0 and 3 select the xyz and uv parts
        // of each 5-float, 20-byte vertex.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, quad);
        quad.position(3);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureID[0]);
        // The sampler reads texture unit 0, the unit activated just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mvp"), 1, false, mvp, 0);
        // Four strip vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
