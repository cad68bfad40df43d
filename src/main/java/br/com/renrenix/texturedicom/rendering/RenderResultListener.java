package br.com.renrenix.texturedicom.rendering;

/**
 * A simple interface for classes that want to process results from
 * the RenderHelper.
 *
 */
public interface RenderResultListener
{
    /**
     * Called on the OpenGL thread with the shared context current. The result is discarded once
     * this returns.
     */
    public void onRenderResultReceived(RenderResult result);
    public void onRenderException(Exception ex);
}
