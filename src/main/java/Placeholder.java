/**
 * A canvas that adds nothing to BaseCanvas; construction only runs its constructor.
 */
public final class Placeholder extends BaseCanvas {

    Placeholder()
    {
        super();
    }

}
