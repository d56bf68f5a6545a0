// Stand-in for Minecraft's PathNavigation: plain, not the game (straight-line paths, no search).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    protected final PathFinder pathFinder;
    private BlockPos targetPos;
    private Entity targetEntity;
    private int tick;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(768);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);
    protected Vec3 getTempMobPos() { return mob.position(); }
    public boolean isStableDestination(BlockPos pos) { return !level.getBlockState(pos.below()).isAir(); }
    public void setCanFloat(boolean canFloat) { if (nodeEvaluator != null) nodeEvaluator.setCanFloat(canFloat); }

    /** A straight line of nodes from the mob's block to the target block. */
    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    /**
     * The accuracy is ignored and a path is always returned and marked as reaching the target,
     * while the game's search can give null or a partial path.
     */
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos from = mob.blockPosition();
        int dx = target.getX() - from.getX(), dy = target.getY() - from.getY(), dz = target.getZ() - from.getZ();
        int steps = Math.max(1, Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            nodes.add(new Node(from.getX() + Math.round((float) dx * i / steps), from.getY() + Math.round((float) dy * i / steps), from.getZ() + Math.round((float) dz * i / steps)));
        }
        return new Path(nodes, target, true);
    }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { targetEntity = null; return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { targetEntity = null; return moveTo(createPath(x, y, z, accuracy), speed); }
    public boolean moveTo(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        boolean ok = moveTo(p, speed);
        targetEntity = entity;
        return ok;
    }
    public boolean moveTo(Path path, double speed) {
        if (path == null) { this.path = null; return false; }
        this.path = path;
        this.speedModifier = speed;
        this.targetPos = path.getTarget();
        this.targetEntity = null;
        if (path.getNodeCount() == 0) return false;
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
        return true;
    }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; targetEntity = null; }

    public void tick() {
        tick++;
        if (isDone()) return;
        if (targetEntity != null && tick % 10 == 0 && !targetEntity.isRemoved()) {
            Entity t = targetEntity; moveTo(createPath(t, 1), speedModifier); targetEntity = t;
            if (isDone()) return;
        }
        followThePath();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(next.x, getGroundY(next), next.z, speedModifier);
    }
    protected double getGroundY(Vec3 pos) { return pos.y; }

    protected void followThePath() {
        Vec3 here = getTempMobPos();
        float reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        BlockPos n = path.getNextNodePos();
        double dx = Math.abs(mob.getX() - (n.getX() + 0.5)), dy = Math.abs(mob.getY() - n.getY()), dz = Math.abs(mob.getZ() - (n.getZ() + 0.5));
        if (dx < reach && dz < reach && dy < 1.0) path.advance();
        if (tick - lastStuckCheck > 100) {
            // A fixed 2.25 squared blocks is used here; the game scales this stuck threshold with
            // the mob's speed.
            if (here.distanceToSqr(lastStuckCheckPos) < 2.25) stop();
            lastStuckCheck = tick;
            lastStuckCheckPos = here;
        }
    }
}
