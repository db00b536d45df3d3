/**
 * Abstract base holding an owner object, with abstract release and onHide hooks.
 */
public abstract class GameState
{
    public Object owner;

    public abstract void release();

    public abstract void onHide();
}
