/**
 * Mutable integer 3D point with public coordinates; set overwrites all three in place.
 */
public final class Vector3 {
    public int x;

    public int y;

    public int z;

    public Vector3() {
    }

    public Vector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
