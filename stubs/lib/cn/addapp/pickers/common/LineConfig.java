/* Stand-in for the addapp pickers' LineConfig (library not available here): the thickness of the picker's lines. */
package cn.addapp.pickers.common;

public class LineConfig {
    private float thick = 1;

    public void setThick(float thick) {
        this.thick = thick;
    }

    public float getThick() {
        return thick;
    }
}
