public final class AnimMath
{
    // sine of an angle in degrees, fixed point: 256 is 1.0
    public static final int wave(int degrees)
    {
        return (int) (Math.sin(Math.toRadians(degrees % 360)) * 256);
    }
}
