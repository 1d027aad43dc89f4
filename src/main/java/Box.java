/**
 * Immutable rectangle given by its top-left corner and size; the no-argument form is an all-zero
 * box, and the boolean argument is not read.
 */
public final class Box
{
    private int x, y, width, height;

    Box()
    {
        x=0;
        y=0;
        width=0;
        height=0;
    }

    Box(boolean flag, int bx, int by, int w, int h)
    {
        x=bx;
        y=by;
        width=w;
        height=h;
    }

    final int getX()
    {
        return x;
    }

    final int getY()
    {
        return y;
    }

    final int getWidth()
    {
        return width;
    }

    final int getHeight()
    {
        return height;
    }
}
