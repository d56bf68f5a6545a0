/*
 * At class load, builds a fixed scene from seed 104: 30 posts on a spiral, each with a crossbar
 * and four tilted slabs, plus rope tubes on the first nine posts. Every box adds six quads to MESH
 * and is split into collision boxes, which are stored in CELLS keyed by 4-block XZ cell; tubes
 * only add mesh. collisions gathers the boxes from the cells that a query box overlaps.
 */
package com.valmetra.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Static scenery mesh and its collision boxes, bucketed into 4-block cells. */
public final class MutualLoveLayout {
    /**
     * Four transformed corners, an RGB colour, and a material id (2 for boxes, 12 for tubes).
     */
    public record Quad(Vector3f[] v, int color, int material) {}
    public static final List<Quad> MESH = new ArrayList<>();
    /**
     * A box whose bounds span cell borders is stored in every cell it touches.
     */
    private static final Map<Long, List<AABB>> CELLS = new HashMap<>();

    static {
        // The fixed seed gives the same layout on every load; reordering any random call shifts
        // every later post.
        Random r = new Random(104);
        for (int i = 0; i < 30; i++) {
            // Consecutive posts turn by 2.399963 radians; rad falls in [10, 43) and h in [4, 14).
            float a = (float) (i * 2.399963), rad = 10 + r.nextFloat() * 33, h = 4 + r.nextFloat() * 10;
            Matrix4f m = new Matrix4f().translate((float) Math.cos(a) * rad, 0, (float) Math.sin(a) * rad)
                    .rotateY(a + .4f).rotateZ((r.nextFloat() - .5f) * .55f);
            box(m, -.58f, 0, -.6f, .58f, h, .6f, 0xb1aaa0, 2);
            // The crossbar sits at 0.61 of the post height and is 0.64h wide.
            box(m, -h * .32f, h * .61f, -.63f, h * .32f, h * .61f + 1.15f, .63f, 0xc7bfb1, 2);
            // Each slab copies the post matrix, so its random offset and spin stay local to that
            // post.
            for (int j = 0; j < 4; j++) box(new Matrix4f(m).translate((r.nextFloat()-.5f)*5,.25f,(r.nextFloat()-.5f)*4).rotateY(r.nextFloat()*6).rotateZ(.2f),
                    -.9f,0,-.5f,.9f,.5f+r.nextFloat(),.5f,0x928d83,2);

            // Each rope has an upper loop and a hanging tail on both sides, plus a central ring.
            if (i < 9) {
                Matrix4f rope = new Matrix4f(m).translate(0, h * .65f, .85f);
                for (int side : new int[]{-1, 1}) {
                    Vector3f[] upper = new Vector3f[49];
                    for (int k = 0; k < 49; k++) {
                        // t runs over a full period, so the first and last points meet at x = side
                        // * 0.18 and close the loop.
                        float t = (k / 48f) * (float) Math.PI * 2f;
                        upper[k] = new Vector3f(side * (.18f + 1.65f * (1f - (float) Math.cos(t))),
                                1.05f * (float) Math.sin(t), .18f * (float) Math.sin(t * 2f));
                    }
                    tube(rope, upper, .24f, 0xc8b893);
                    Vector3f[] lower = new Vector3f[25];
                    for (int k = 0; k < 25; k++) {
                        float t = k / 24f;
                        lower[k] = new Vector3f(side * (.13f + .7f * t + .22f * (float) Math.sin(t * 5)),
                                -t * 3.2f, .1f + .2f * t);
                    }
                    tube(rope, lower, .22f, 0xbda984);
                }
                Vector3f[] center = new Vector3f[33];
                for (int k = 0; k < 33; k++) {
                    float t = (k / 32f) * (float) Math.PI * 2f;
                    center[k] = new Vector3f(.4f * (float) Math.cos(t), .35f * (float) Math.sin(t),
                            .15f * (float) Math.sin(t * 3f));
                }
                tube(rope, center, .3f, 0xd9c6a4);
            }
        }
    }

    /**
     * Registers the collision boxes first, then transforms the eight corners in place and emits
     * the six faces from the index table.
     */
    private static void box(Matrix4f m, float x,float y,float z,float X,float Y,float Z,int c,int material){
        collision(m,x,y,z,X,Y,Z);
        Vector3f[] v={new Vector3f(x,y,z),new Vector3f(X,y,z),new Vector3f(X,Y,z),new Vector3f(x,Y,z),
            new Vector3f(x,y,Z),new Vector3f(X,y,Z),new Vector3f(X,Y,Z),new Vector3f(x,Y,Z)};
        for(Vector3f p:v) m.transformPosition(p);
        for(int[] f:new int[][]{{0,3,2,1},{4,5,6,7},{0,4,7,3},{1,2,6,5},{3,7,6,2},{0,1,5,4}})
            MESH.add(new Quad(new Vector3f[]{v[f[0]],v[f[1]],v[f[2]],v[f[3]]},c,material));
    }

    /**
     * At each path point, builds a ring of 8 vertices around the local direction, taken from the
     * neighbouring points (one-sided at the ends); consecutive rings are joined into (length - 1)
     * * 8 quads.
     */
    private static void tube(Matrix4f m,Vector3f[] path,float radius,int color){
        int sides=8; Vector3f[][] rings=new Vector3f[path.length][sides];
        for(int i=0;i<path.length;i++){
            Vector3f dir=new Vector3f(path[Math.min(path.length-1,i+1)]).sub(path[Math.max(0,i-1)]).normalize();
            Vector3f a=new Vector3f(dir).cross(0,0,1).normalize();
            Vector3f b=new Vector3f(dir).cross(a).normalize();
            // t steps by π/4, placing the eight vertices evenly around the circle.
            for(int j=0;j<sides;j++){ float t=j*(float)Math.PI/(sides/2f);
                rings[i][j]=m.transformPosition(new Vector3f(path[i]).add(new Vector3f(a).mul((float)Math.cos(t)*radius))
                        .add(new Vector3f(b).mul((float)Math.sin(t)*radius))); }
        }
        for(int i=1;i<path.length;i++) for(int j=0;j<sides;j++) MESH.add(new Quad(new Vector3f[]{rings[i-1][j],rings[i][j],rings[i][(j+1)%sides],rings[i-1][(j+1)%sides]},color,12));
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
     * sign-extending over x. For example, (1, -1) gives 0x00000001FFFFFFFF.
     */
    private static long key(int x,int z){return ((long)x<<32)^(z&0xffffffffL);}
    private static void collision(Matrix4f m,float x,float y,float z,float X,float Y,float Z){
        // Slices the box into pieces no larger than 0.65 in X and Y (Z is not split), so that each
        // rotated piece's axis-aligned bounds stay tight; for example, a width of 1.16 gives nx =
        // 2.
        int nx=Math.max(1,(int)Math.ceil((X-x)/.65)); int ny=Math.max(1,(int)Math.ceil((Y-y)/.65));
        for(int ix=0;ix<nx;ix++) for(int iy=0;iy<ny;iy++){
            float a=x+(X-x)*ix/nx,b=x+(X-x)*(ix+1)/nx,c=y+(Y-y)*iy/ny,d=y+(Y-y)*(iy+1)/ny;
            Vector3f lo=new Vector3f(Float.POSITIVE_INFINITY),hi=new Vector3f(Float.NEGATIVE_INFINITY);
            // Transforms all eight corners of the piece and keeps their component-wise minimum and
            // maximum.
            for(float xx:new float[]{a,b}) for(float yy:new float[]{c,d}) for(float zz:new float[]{z,Z}){ Vector3f v=m.transformPosition(new Vector3f(xx,yy,zz)); lo.min(v); hi.max(v); }
            AABB box=new AABB(lo.x,lo.y,lo.z,hi.x,hi.y,hi.z);
            // Pieces farther than 25.8 from (0, 4, 0) get no collision.
            if (box.distanceToSqr(new Vec3(0,4,0)) > 25.8*25.8) continue;
            for(int cx=(int)Math.floor(lo.x/4f);cx<=(int)Math.floor(hi.x/4f);cx++) for(int cz=(int)Math.floor(lo.z/4f);cz<=(int)Math.floor(hi.z/4f);cz++) CELLS.computeIfAbsent(key(cx,cz),k->new ArrayList<>()).add(box);
        }
    }
    /**
     * The query box uses the same local space as MESH. The LinkedHashSet drops boxes found through
     * several cells while keeping first-seen order, and the result is an unmodifiable copy that is
     * empty when no box intersects.
     */
    public static List<AABB> collisions(AABB local){ LinkedHashSet<AABB> out=new LinkedHashSet<>();
        for(int x=(int)Math.floor(local.minX/4);x<=(int)Math.floor(local.maxX/4);x++) for(int z=(int)Math.floor(local.minZ/4);z<=(int)Math.floor(local.maxZ/4);z++)
            for(AABB b:CELLS.getOrDefault(key(x,z),List.of())) if(b.intersects(local)) out.add(b);
        return List.copyOf(out);
    }

    private MutualLoveLayout(){}
}
