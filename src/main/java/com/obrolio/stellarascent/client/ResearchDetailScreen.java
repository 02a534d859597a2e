/*
 * Shows a scrollable detail panel for one research node or one mission, layered over a parent
 * screen that it returns to on close. init places a Back button plus either a buy button for a
 * node or a button for a mission that jumps to the research tree. rows() turns the current client
 * research state into text and link rows, and layout() wraps those rows into pixel positions.
 * render and mouseClicked each recompute that layout, so drawing and hit-testing always use the
 * same positions and scroll offset. Clicking a linked row stacks a new detail screen with this one
 * as its parent.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.research.ResearchCatalog;
import com.obrolio.stellarascent.world.research.ResearchProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class ResearchDetailScreen extends Screen {
    /**
     * parent is the screen restored by onClose and walked by journal(); the title and content come
     * from node when it is non-null and otherwise from mission, so mission must be non-null
     * whenever node is null.
     */
    private final Screen parent; private final ResearchCatalog.Node node; private final ResearchCatalog.Mission mission;
    /**
     * left, top, pw and ph are the panel bounds set in init, scroll is the pixel offset into the
     * content and is clamped on each render, and buying keeps the buy button inactive from the
     * moment a request is sent until update is called.
     */
    private int left, top, pw, ph; private double scroll; private String message = ""; private boolean buying;

    public ResearchDetailScreen(Screen parent, ResearchCatalog.Node node, ResearchCatalog.Mission mission) {
        super(Component.literal(node != null ? node.title() : mission.title()));
        this.parent = parent; this.node = node; this.mission = mission;
    }

    public ResearchCatalog.Node node() { return node; }
    public ResearchCatalog.Mission mission() { return mission; }
    /**
     * Receives the outcome text, clears the pending flag and rebuilds the widgets so the buy
     * button recomputes its label and active state.
     */
    public void update(String text) { buying = false; message = text; rebuildWidgets(); }

    /**
     * Follows parent links through any stacked detail screens to the first screen of another type;
     * that root must be a ResearchScreen, or the cast throws.
     */
    private ResearchScreen journal() {
        Screen screen = parent; while (screen instanceof ResearchDetailScreen detail) screen = detail.parent;
        return (ResearchScreen) screen;
    }

    @Override protected void init() {
        // The panel is capped at 600 by 440 and keeps a 12-pixel margin on each side in small
        // windows; for example, a width of 500 gives pw 476 and left 12.
        pw = Math.min(600, width - 24); ph = Math.min(440, height - 24); left = (width-pw)/2; top=(height-ph)/2;
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(left+12,top+ph-30,78,20).build());
        if (node != null) {
            ResearchProgress state = ResearchClient.progress(); boolean bought = state.has(node.id());
            // Label priority: already researched first, then research disabled, then the cost.
            String label = bought ? "Researched" : !ResearchClient.enabled() ? "Available normally" : "Research · "+node.cost()+" AP";
            // buying is set before rebuildWidgets, so the rebuilt button is already inactive while
            // the request is outstanding.
            Button buy = addRenderableWidget(Button.builder(Component.literal(label), b -> { buying = true; ResearchClient.request("buy", node.id()); rebuildWidgets(); })
                    .bounds(left+pw-190,top+ph-30,178,20).build());
            // The button is clickable only when research is enabled, no request is pending and
            // blocked(node) returns blank text.
            buy.active = ResearchClient.enabled() && !buying && state.blocked(node).isBlank();
        } else addRenderableWidget(Button.builder(Component.literal("Research tree"), b -> { ResearchScreen journal = journal(); journal.showTree(mission.chapter()); minecraft.setScreen(journal); }).bounds(left+pw-142,top+ph-30,130,20).build());
    }

    /**
     * node or mission holds the id of a linked entry, and complete switches a linked row to the
     * finished colours.
     */
    private record Row(Component text, ItemStack icon, String node, String mission, boolean complete) {}
    /**
     * y is the row's offset from the top of the content area, before scrolling.
     */
    private record Placed(Row row, int y, int height, List<FormattedCharSequence> lines) {}

    private void text(List<Row> rows, String text, int color) { rows.add(new Row(Component.literal(text).withStyle(s -> s.withColor(color)), ItemStack.EMPTY,null,null,false)); }
    /**
     * Inserts an empty spacer row before the coloured title row.
     */
    private void heading(List<Row> rows, String text) { text(rows,"",0); text(rows,text,0x79ead8); }
    /**
     * Link rows carry the referenced icon and are marked complete when that node is already
     * researched; the mission overload below checks the completed set instead.
     */
    private void link(List<Row> rows, ResearchCatalog.Node reference) { rows.add(new Row(Component.literal(reference.title()), ResearchIcons.node(reference), reference.id(),null,ResearchClient.progress().has(reference.id()))); }
    private void link(List<Row> rows, ResearchCatalog.Mission reference) { rows.add(new Row(Component.literal(reference.title()), ResearchIcons.mission(reference), null,reference.id(),ResearchClient.progress().completed().contains(reference.id()))); }

    /**
     * Rebuilt from the current client progress on every call, so each frame and each click sees
     * the latest points and completion state.
     */
    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        ResearchProgress state = ResearchClient.progress();
        text(rows, node != null ? node.guide() : mission.guide(), 0xadc8ce);
        if (node != null) {
            heading(rows, "RESEARCH REQUIREMENTS · click to open");
            for (String id : node.parents()) link(rows, ResearchCatalog.node(id));
            for (String id : node.missions()) link(rows, ResearchCatalog.mission(id));
            text(rows, "Cost: " + node.cost() + " AP · Team balance: " + state.points() + " AP", 0xffd27b);
            if (!node.items().isEmpty()) {
                heading(rows,"CRAFTING BLUEPRINTS");
                for (String id : node.items()) { ItemStack icon=ResearchIcons.item(id); rows.add(new Row(icon.getHoverName(),icon,null,null,false)); }
            }
            // The status section appears only for a node that is not yet researched and has a
            // non-blank blocking reason.
            if (!state.has(node.id()) && !state.blocked(node).isBlank()) { heading(rows,"RESEARCH STATUS"); text(rows, state.blocked(node), 0xffd27b); }
        } else {
            heading(rows,"OBJECTIVE"); text(rows, mission.objective(), 0xd9e9eb);
            // The count is capped at the goal, so a count of 7 with a goal of 5 shows "5 / 5". The
            // status text checks in order: completed, then a zero catalog reward (mastery
            // project), then a zero remaining reward (already awarded), and otherwise the reward.
            text(rows, Math.min(mission.goal(),state.count(mission.fact())) + " / " + mission.goal() + " · " + (state.completed().contains(mission.id())?"Completed":mission.reward()==0?"World mastery project":state.reward(mission)==0?"AP already awarded":"Reward: " + state.reward(mission) + " AP"), 0xffd27b);
            if (!mission.requires().isEmpty()) { heading(rows,"EARLIER MISSIONS · click to open"); for (String id:mission.requires()) link(rows, ResearchCatalog.mission(id)); }
        }
        heading(rows,"TEAM KNOWLEDGE");
        text(rows, "Your team shares mission progress, Astral Points, crafting blueprints and research upgrades.", 0x8caeb8);
        text(rows, "Mission rewards total " + ResearchCatalog.totalRewards() + " AP: enough to research every blueprint and upgrade.", 0x8caeb8);
        if (!ResearchClient.enabled()) text(rows, "Research is disabled in this world. Recipes are available and research upgrades are inactive.", 0xffd27b);
        return rows;
    }

    /**
     * Visible content height: the panel height minus 44 pixels for the title above and 52 for the
     * message and buttons below.
     */
    private int room() { return ph - 96; }

    private List<Placed> layout() {
        List<Placed> result = new ArrayList<>(); int y=0;
        for (Row row : rows()) {
            boolean linked = row.node != null || row.mission != null;
            int indent = row.icon.isEmpty() ? 0 : 26;
            // The wrap width removes 48 pixels of padding, 26 for an icon and 54 for the link
            // label; a linked icon row in a 600-wide panel wraps at 472.
            List<FormattedCharSequence> lines = font.split(row.text, pw - 48 - indent - (linked ? 54 : 0));
            // Each wrapped line takes 12 pixels plus 8 of padding, with a minimum of 13 for plain
            // text and 26 for icon rows; for example, two lines give 32.
            int height = Math.max(row.icon.isEmpty() ? 13 : 26, lines.size()*12+8);
            result.add(new Placed(row,y,height,lines)); y += height;
        }
        return result;
    }
    /**
     * Rows are stacked with no gaps, so the bottom of the last row is the total height, and an
     * empty list gives 0.
     */
    private int contentHeight(List<Placed> rows) { return rows.isEmpty() ? 0 : rows.get(rows.size()-1).y + rows.get(rows.size()-1).height; }
    /**
     * Hit test for the clipped content area, so scrolling and link clicks react only inside it.
     */
    private boolean content(double x, double y) { return x >= left+12 && x < left+pw-12 && y >= top+44 && y < top+44+room(); }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g,mx,my,pt); g.fill(left,top,left+pw,top+ph,0xfa0a1c28); g.renderOutline(left,top,pw,ph,0xff5aaab7);
        ItemStack icon = node != null ? ResearchIcons.node(node) : ResearchIcons.mission(mission);
        g.fill(left+12,top+9,left+36,top+33,0xff183441); g.renderItem(icon,left+16,top+13);
        g.drawString(font, font.plainSubstrByWidth(getTitle().getString(),pw-58),left+44,top+17,0xff8af0d7,false);
        // The clamp to between 0 and total minus room corrects any overshoot left by
        // mouseScrolled, which does not bound the value itself.
        List<Placed> rows = layout(); int total=contentHeight(rows); scroll=Math.clamp(scroll,0,Math.max(0,total-room()));
        g.enableScissor(left+12,top+44,left+pw-12,top+44+room()); ItemStack hover=ItemStack.EMPTY;
        for (Placed p : rows) {
            // Converts the row offset to a screen position and skips rows that lie entirely
            // outside the visible area; partly visible rows are cut by the scissor.
            int y=top+44+p.y-(int)scroll; if (y+p.height<top+44 || y>=top+44+room()) continue; Row r=p.row;
            boolean linked=r.node!=null||r.mission!=null, over=content(mx,my)&&my>=y&&my<y+p.height;
            // Icon rows get a background that lightens when a linked row is hovered, a left stripe
            // showing done or not done for links, and an item tooltip only when the cursor is over
            // the icon column.
            if (!r.icon.isEmpty()) { g.fill(left+14,y,left+pw-20,y+p.height-2,over&&linked?0xff254653:0xff112b37); if(linked)g.fill(left+14,y,left+16,y+p.height-2,r.complete?0xff62d9a4:0xff658497); g.renderItem(r.icon,left+21,y+4); if(over&&mx>=left+18&&mx<left+40)hover=r.icon; }
            int x=left+18+(r.icon.isEmpty()?0:26); for(int i=0;i<p.lines.size();i++) g.drawString(font,p.lines.get(i),x,y+5+i*12,r.complete?0xff85e9bc:0xffd9e9eb,false);
            if(linked) g.drawString(font,r.complete?"Done >":"Open >",left+pw-68,y+Math.max(4,(p.height-9)/2),r.complete?0xff85e9bc:0xff9ab8c5,false);
        }
        g.disableScissor();
        // The thumb length is proportional to the visible fraction, with a minimum of 16; for a
        // track of 344 and a total of 688 it is 172 and sits 172 pixels down at maximum scroll.
        if(total>room()){int track=room(),thumb=Math.max(16,track*track/total),y=top+44+(int)((track-thumb)*scroll/(total-track)); g.fill(left+pw-16,top+44,left+pw-13,top+44+track,0xff243b49); g.fill(left+pw-16,y,left+pw-13,y+thumb,0xff6caab6);}
        if(!message.isBlank()) g.drawString(font,font.plainSubstrByWidth(message,pw-24),left+12,top+ph-45,0xffffd27b,false);
        // Widgets are drawn after the panel fill so the buttons appear on top of it.
        for(GuiEventListener child:children()) if(child instanceof Renderable r) r.render(g,mx,my,pt);
        // Drawn last so the tooltip overlays the buttons and the scroll bar.
        if(!hover.isEmpty()) g.renderTooltip(font,hover,mx,my);
    }

    /**
     * Finds the row under a left click using the same scroll offset that render used; a linked row
     * opens a new detail screen with this one as its parent, so Back returns here, and any other
     * click goes to the default handling.
     */
    @Override public boolean mouseClicked(double mx,double my,int button){if(button==0&&content(mx,my))for(Placed p:layout())if(my>=top+44+p.y-scroll&&my<top+44+p.y-scroll+p.height){Row r=p.row;if(r.node!=null||r.mission!=null){minecraft.setScreen(new ResearchDetailScreen(this,r.node==null?null:ResearchCatalog.node(r.node),r.mission==null?null:ResearchCatalog.mission(r.mission)));return true;}}return super.mouseClicked(mx,my,button);}
    /**
     * Each wheel unit moves 28 pixels; the next render clamps the result.
     */
    @Override public boolean mouseScrolled(double x,double y,double h,double v){if(content(x,y)){scroll-=v*28;return true;}return super.mouseScrolled(x,y,h,v);}
    @Override public boolean isPauseScreen(){return false;}
    /**
     * Returns to the parent screen rather than closing to the game.
     */
    @Override public void onClose(){minecraft.setScreen(parent);}
}
