/*
 * Draws the astral research panel as three views over one canvas area: an introduction, a
 * per-chapter mission list and a pannable research tree. The fields tree, introduction, chapter,
 * scroll and pan select and position the current view. Buttons change those fields and then call
 * rebuildWidgets, which reruns init, so the button set and the introduction layout always match
 * the view. Rendering is clipped to the canvas, clicks on a mission or blueprint open a
 * ResearchDetailScreen with this screen as its parent, and closing returns to the screen that
 * opened this one.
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

public final class ResearchScreen extends Screen {
/**
 * Opaque ARGB text colours; the leading ff byte is full alpha.
 */
private static final int INK = 0xffd9ebee, MUTED = 0xff8caeb8, TEAL = 0xff79ead8, GOLD = 0xffffd27b;
private final Screen parent;
/**
 * Panel origin and size, set by init on every rebuild; chapter is an index into
 * ResearchCatalog.CHAPTERS.
 */
private int left, top, pw, ph, chapter;
/**
 * The introduction flag only takes effect while tree is false, and the introduction() accessor
 * masks it in the same way.
 */
private boolean tree, dragging, introduction = true;
private List<IntroRow> introRows = List.of();
/**
 * scroll is the vertical offset of the list views; panX/panY offset the tree; dragX/dragY hold the
 * last mouse position seen during a drag.
 */
private double scroll, panX, panY, dragX, dragY;
/**
 * When non-blank, this replaces the footer hint in render.
 */
private String message = "";

public ResearchScreen(Screen parent) {
	super(Component.literal("ASTRAL RESEARCH"));
	this.parent = parent;
}

public boolean tree() {
	return tree;
}

public int chapter() {
	return chapter;
}

public boolean introduction() {
	return !tree && introduction;
}

/**
 * Resets pan and scroll so the chosen chapter opens at its origin, then rebuilds so the sidebar
 * reflects tree mode.
 */
public void showTree(int chapter) {
	this.tree = true;
	this.chapter = chapter;
	panX = panY = scroll = 0;
	rebuildWidgets();
}

public void update(String text) {
	this.message = text;
	rebuildWidgets();
}

@Override
protected void init() {
	// Caps the panel at 800x460, keeps an 8px margin on each side of smaller windows, and centres
	// it.
	pw = Math.min(800, width - 16);
	ph = Math.min(460, height - 16);
	left = (width - pw) / 2;
	top = (height - ph) / 2;

	button("Missions", left + 12, top + 38, 100, b -> {
		tree = false;
		introduction = true;
		// Leaving the tree moves chapter 6 back to 0, because the mission view lists one chapter
		// fewer than the tree (see chapters below).
		if (chapter == 6) chapter = 0;
		scroll = 0;
		rebuildWidgets();
	}).active = tree;
	button("Research tree", left + 116, top + 38, 110, b -> {
		tree = true;
		scroll = 0;
		rebuildWidgets();
	}).active = !tree;

	// The tree offers every catalog chapter, while the mission view drops the last one.
	int chapters = ResearchCatalog.CHAPTERS.size() - (tree ? 0 : 1);
	// room is the sidebar height left below the chapter buttons. For example, with 7 chapters
	// slots is 6, so a 460px panel gives room 309 and the list fits at 24px steps (144px), whereas
	// a 250px panel gives room 99 and 120 > 99 falls back to one cycling button.
	int slots = ResearchCatalog.CHAPTERS.size() - 1, room = ph - 151;
	if (slots * 20 > room) {
		button("Next chapter >", left + 12, top + 74, 122, b -> {
			// In the mission view the cycle runs introduction, chapter 0, …, last mission chapter,
			// then introduction again; in the tree it wraps with modulo.
			if (!tree && introduction) {
				introduction = false;
				chapter = 0;
			} else if (!tree && chapter == chapters - 1) {
				introduction = true;
			} else {
				chapter = (chapter + 1) % chapters;
			}
			panX = panY = scroll = 0;
			rebuildWidgets();
		});
	} else {
		// Uses 24px spacing when it fits and 20px otherwise; offset 1 reserves the first slot for
		// the Introduction button in the mission view.
		int step = slots * 24 > room ? 20 : 24, offset = tree ? 0 : 1;
		if (!tree) {
			button("Introduction", left + 12, top + 74, 122, b -> {
				introduction = true;
				scroll = 0;
				rebuildWidgets();
			}).active = !introduction;
		}
		for (int i = 0; i < chapters; i++) {
			final int c = i;
			// The button for the chapter on show is disabled, except while the introduction is
			// displayed.
			button(ResearchCatalog.CHAPTERS.get(i), left + 12, top + 74 + (i + offset) * step, 122, b -> {
				chapter = c;
				introduction = false;
				panX = panY = scroll = 0;
				rebuildWidgets();
			}).active = introduction() || chapter != i;
		}
	}
	// Lays out introduction sections top to bottom: each is wrapped to the canvas width minus 55,
	// and its height is 18 plus 12 per line with a minimum of 32, followed by an 8px gap. A
	// one-line title with three text lines therefore gives 18+12+36=66.
	var rows = new ArrayList<IntroRow>();
	int y = 0;
	for (var section : ResearchIntroduction.SECTIONS) {
		var title = font.split(Component.literal(section.title()), cw() - 55);
		var text = font.split(Component.literal(section.text()), cw() - 55);
		int h = Math.max(32, 18 + title.size() * 12 + text.size() * 12);
		rows.add(new IntroRow(section, y, h, title, text));
		y += h + 8;
	}
	introRows = List.copyOf(rows);
	if (tree) {
		button("Reset view", left + 146, top + ph - 28, 90, b -> {
			panX = panY = 0;
		});
		// "<" moves the content right by 180, never beyond 30; ">" moves it left, never beyond
		// minPanX.
		button("<", left + 242, top + ph - 28, 24, b -> panX = Math.min(30, panX + 180));
		button(">", left + 270, top + ph - 28, 24, b -> panX = Math.max(minPanX(), panX - 180));
	}
	button("Done", left + pw - 84, top + ph - 28, 72, b -> onClose());
}

private Button button(String s, int x, int y, int w, Button.OnPress action) {
	return addRenderableWidget(Button.builder(Component.literal(s), action).bounds(x, y, w, 20).build());
}

/**
 * The canvas starts just right of the 122px-wide sidebar buttons; cx, cy, cw and ch define the
 * rectangle that every view draws into and hit-tests against.
 */
private int cx() {
	return left + 146;
}

private int cy() {
	return top + 76;
}

private int cw() {
	return pw - 158;
}

private int ch() {
	return ph - 142;
}

/**
 * Half-open test, so the right and bottom edges lie outside the canvas.
 */
private boolean canvas(double x, double y) {
	return x >= cx() && x < cx() + cw() && y >= cy() && y < cy() + ch();
}

private List<ResearchCatalog.Mission> missions() {
	// Filters the full catalog on every call, and this runs on each frame and click.
	return ResearchCatalog.missions().stream().filter(m -> m.chapter() == chapter).toList();
}

private List<ResearchCatalog.Node> nodes() {
	return ResearchCatalog.nodes().stream().filter(n -> n.chapter() == chapter).toList();
}

@Override
public void render(GuiGraphics g, int mx, int my, float partial) {
	renderBackground(g, mx, my, partial);
	g.fill(left, top, left + pw, top + ph, 0xf70a1a26);
	g.renderOutline(left, top, pw, ph, 0xff407f92);
	g.drawString(font, "ASTRAL RESEARCH", left + 12, top + 12, TEAL, false);
	String balance = ResearchClient.enabled() ? ResearchClient.progress().points() + " AP" : "PROGRESSION OFF";
	g.drawString(font, balance, left + pw - 12 - font.width(balance), top + 12, GOLD, false);
	g.drawString(font, font.plainSubstrByWidth(ResearchClient.account(), pw - 24), left + 12, top + 26, MUTED, false);
	g.drawString(font, introduction() ? "Welcome to Create: Universe" : ResearchCatalog.CHAPTERS.get(chapter),
			cx(), top + 64, INK, false);
	g.fill(cx() - 3, cy() - 3, cx() + cw() + 3, cy() + ch() + 3, 0xff08131d);
	// Restricts drawing to the canvas; the flush below draws the batched geometry while the
	// scissor is still active, so it is clipped too.
	g.enableScissor(cx(), cy(), cx() + cw(), cy() + ch());
	if (tree) renderTree(g, mx, my);
	else if (introduction) renderIntroduction(g, mx, my);
	else renderMissions(g, mx, my);
	g.flush();
	g.disableScissor();
	if (!tree) {
		// The thumb is proportional to the visible share of the content, with a minimum of 16px.
		// For example, ch 318 and total 760 give a thumb of 133, and scroll 221 places it
		// (318-133)*221/442 = 92px down.
		int total = introduction ? introHeight() : missions().size() * 76;
		if (total > ch()) {
			int thumb = Math.max(16, ch() * ch() / total);
			int y = cy() + (int) ((ch() - thumb) * scroll / (total - ch()));
			g.fill(cx() + cw() - 3, cy(), cx() + cw(), cy() + ch(), 0xff243b49);
			g.fill(cx() + cw() - 3, y, cx() + cw(), y + thumb, 0xff6caab6);
		}
	}
	// Counts completion across all chapters, not only the one on show.
	int done = ResearchClient.progress().completed().size(), total = ResearchCatalog.missions().size();
	g.drawString(font, done + " / " + total + " missions", left + 12, top + ph - 57, MUTED, false);
	// The introduction hint comes first, then disabled progression, chapter 6, tree and mission
	// hints.
	String note = introduction() ? "Scroll to read · select a mission chapter when you are ready"
			: !ResearchClient.enabled() ? "Research is disabled in this world; recipes are available and upgrades are inactive."
					: chapter == 6 ? "Complete all " + total + " missions · select a blueprint to see its cost"
							: tree ? "Drag or Shift-scroll to explore · click a blueprint"
									: "Scroll missions · click a mission for its step-by-step guide";
	g.drawString(font, font.plainSubstrByWidth(message.isBlank() ? note : message, pw - 24), left + 12, top + ph - 40, MUTED, false);
	// Widgets are drawn last so they sit above the panel and canvas.
	for (GuiEventListener child : children())
		if (child instanceof Renderable r)
			r.render(g, mx, my, partial);
}

private int introHeight() {
	// Rows are stored in y order, so the bottom of the last row is the full content height.
	return introRows.isEmpty() ? 0 : introRows.getLast().y + introRows.getLast().height;
}

private void renderIntroduction(GuiGraphics g, int mx, int my) {
	// Scrolling is clamped here, since mouseScrolled leaves scroll unbounded in the list views.
	scroll = Math.clamp(scroll, 0, Math.max(0, introHeight() - ch()));
	for (IntroRow row : introRows) {
		int y = cy() + row.y - (int) scroll;
		// Skips rows that lie fully above or below the canvas.
		if (y + row.height < cy() || y >= cy() + ch()) continue;
		g.fill(cx(), y, cx() + cw() - 5, y + row.height, 0xff10232e);
		g.fill(cx(), y, cx() + 3, y + row.height, TEAL);
		g.fill(cx() + 8, y + 8, cx() + 30, y + 30, 0xff1e3e49);
		g.renderItem(ResearchIcons.item(row.section.icon()), cx() + 11, y + 11);
		for (int i = 0; i < row.title.size(); i++) {
			int lineY = y + 8 + i * 12;
			if (introLineVisible(y, row.height, lineY)) g.drawString(font, row.title.get(i), cx() + 36, lineY, TEAL, false);
		}
		for (int i = 0; i < row.text.size(); i++) {
			int lineY = y + 12 + row.title.size() * 12 + i * 12;
			if (introLineVisible(y, row.height, lineY)) g.drawString(font, row.text.get(i), cx() + 36, lineY, INK, false);
		}
	}
}

/**
 * A line is drawn only when it fits entirely inside both its row and the canvas, so partially
 * visible lines are hidden.
 */
private boolean introLineVisible(int rowY, int rowHeight, int lineY) {
	return lineY >= Math.max(rowY, cy()) && lineY + font.lineHeight <= Math.min(rowY + rowHeight, cy() + ch());
}

private void renderMissions(GuiGraphics g, int mx, int my) {
	var state = ResearchClient.progress();
	var list = missions();
	// Each mission takes a 76px slot: a 70px card and a 6px gap.
	scroll = Math.clamp(scroll, 0, Math.max(0, list.size() * 76 - ch()));
	for (int i = 0; i < list.size(); i++) {
		var m = list.get(i);
		int y = cy() + i * 76 - (int) scroll;
		// A mission is ready once every mission it requires is completed.
		boolean done = state.completed().contains(m.id()), ready = state.completed().containsAll(m.requires());
		if (y + 70 < cy() || y > cy() + ch()) continue;
		// The hover highlight checks the row's y range only, with x limited to the canvas.
		g.fill(cx(), y, cx() + cw() - 5, y + 70, canvas(mx, my) && my >= y && my < y + 70 ? 0xff18313e : 0xff10232e);
		g.fill(cx(), y, cx() + 3, y + 70, done ? 0xff62d9a4 : ready ? 0xffe8b961 : 0xff3c5263);
		// A reward of zero reads "World mastery"; when the reward from progress() is zero the AP
		// is shown as already granted.
		String reward = m.reward() == 0 ? "World mastery"
				: ResearchClient.progress().reward(m) == 0 ? "AP awarded" : "+" + m.reward() + " AP";
		g.drawString(font, reward, cx() + cw() - 12 - font.width(reward), y + 8, done ? MUTED : GOLD, false);
		g.drawString(font, font.plainSubstrByWidth(m.title(), Math.max(20, cw() - 54 - font.width(reward))), cx() + 34, y + 9, done ? TEAL : INK, false);
		// Caps the displayed count at the goal.
		String status = done ? "COMPLETED" : ready ? Math.min(m.goal(), state.count(m.fact())) + " / " + m.goal() : "Complete the earlier missions";
		g.fill(cx() + 8, y + 7, cx() + 30, y + 29, 0xff1e3e49);
		g.renderItem(ResearchIcons.mission(m), cx() + 11, y + 10);
		var objective = font.split(Component.literal(m.objective()), cw() - 50);
		for (int line = 0; line < Math.min(2, objective.size()); line++) g.drawString(font, objective.get(line), cx() + 34, y + 27 + line * 11, MUTED, false);
		g.drawString(font, status, cx() + 34, y + 55, done ? TEAL : ready ? GOLD : MUTED, false);
	}
}

/**
 * Grid cells are 192px wide (a 176px card plus a 16px gap) and 82px tall (a 60px card plus a 22px
 * gap), shifted by the pan.
 */
private int nx(ResearchCatalog.Node n) {
	return cx() + 10 + n.column() * 192 + (int) panX;
}

private int ny(ResearchCatalog.Node n) {
	return cy() + 12 + n.row() * 82 + (int) panY;
}

private void renderTree(GuiGraphics g, int mx, int my) {
	var state = ResearchClient.progress();
	var nodes = nodes();
	// Edges are drawn before cards so the cards cover line ends; parents that are missing or
	// belong to another chapter are skipped. Each edge is an elbow from the parent's right-middle
	// through the x midpoint to the child's left-middle.
	for (var n : nodes)
		for (String parent : n.parents()) {
			var from = ResearchCatalog.node(parent);
			if (from == null || from.chapter() != chapter) continue;
			int x1 = nx(from) + 176, y1 = ny(from) + 30, x2 = nx(n), y2 = ny(n) + 30, mid = (x1 + x2) / 2;
			int color = state.has(parent) ? 0xff56bca4 : 0xff354e61;
			g.hLine(x1, mid, y1, color);
			g.vLine(mid, Math.min(y1, y2), Math.max(y1, y2), color);
			g.hLine(mid, x2, y2, color);
		}
	for (var n : nodes) {
		int x = nx(n), y = ny(n);
		boolean owned = state.has(n.id()),
				ready = state.unlocked().containsAll(n.parents()) && state.completed().containsAll(n.missions());
		boolean hover = canvas(mx, my) && mx >= x && mx < x + 176 && my >= y && my < y + 60;
		g.fill(x, y, x + 176, y + 60, hover ? 0xff22404c : owned ? 0xff12352f : 0xff142733);
		g.renderOutline(x, y, 176, 60, owned ? 0xff67dbaf : ready ? 0xffe8b961 : 0xff3b5267);
		g.fill(x + 6, y + 6, x + 28, y + 28, 0xff213d49);
		g.renderItem(ResearchIcons.node(n), x + 9, y + 9);
		var title = font.split(Component.literal(n.title()), 138);
		for (int i = 0; i < Math.min(2, title.size()); i++) g.drawString(font, title.get(i), x + 33, y + 7 + i * 11, owned ? TEAL : INK, false);
		g.drawString(font, owned ? "RESEARCHED" : n.cost() + " AP", x + 8, y + 34, owned ? TEAL : GOLD, false);
		g.drawString(font, !ResearchClient.enabled() ? "Available normally"
				: owned ? "Team knowledge" : ready ? "Click to research" : "Prerequisites required", x + 8, y + 47, MUTED, false);
	}
}

@Override
public boolean mouseClicked(double x, double y, int button) {
	// In the tree, a click on a card opens that blueprint and a click elsewhere starts a drag. The
	// introduction swallows clicks, and in the mission view the row is (y - cy + scroll) / 76; for
	// example, 150px below the canvas top with no scroll selects row 1.
	if (button == 0 && canvas(x, y)) {
		if (tree)
			for (var n : nodes())
				if (x >= nx(n) && x < nx(n) + 176 && y >= ny(n) && y < ny(n) + 60) {
					minecraft.setScreen(new ResearchDetailScreen(this, n, null));
					return true;
				}
		if (tree) {
			dragging = true;
			dragX = x;
			dragY = y;
			return true;
		}
		if (introduction) return true;
		int row = (int) ((y - cy() + scroll) / 76);
		var list = missions();
		if (row >= 0 && row < list.size()) {
			minecraft.setScreen(new ResearchDetailScreen(this, null, list.get(row)));
			return true;
		}
	}
	return super.mouseClicked(x, y, button);
}

private double minPanX() {
	// Allows panning left until the rightmost card edge sits 30px inside the canvas, and never
	// past 0. For example, column 4 ends at 944, so a 642px canvas gives 642-30-944 = -332.
	return Math.min(0, cw() - 30 - nodes().stream().mapToInt(n -> n.column() * 192 + 176).max().orElse(0));
}

@Override
public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
	if (tree && dragging && button == 0) {
		// Drags keep x between minPanX and 30 and y between -600 and 30.
		panX = Math.clamp(panX + x - dragX, minPanX(), 30);
		panY = Math.clamp(panY + y - dragY, -600, 30);
		dragX = x;
		dragY = y;
		return true;
	}
	return super.mouseDragged(x, y, button, dx, dy);
}

@Override
public boolean mouseReleased(double x, double y, int button) {
	// Releasing any button ends a drag.
	dragging = false;
	return super.mouseReleased(x, y, button);
}

@Override
public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
	if (canvas(x, y)) {
		if (tree) {
			// Horizontal wheel input always pans x; with Shift held the vertical wheel pans x too,
			// and otherwise it pans y.
			panX = Math.clamp(panX - horizontal * 30, minPanX(), 30);
			if (hasShiftDown()) panX = Math.clamp(panX + vertical * 30, minPanX(), 30);
			else panY = Math.clamp(panY + vertical * 30, -600, 30);
		} else scroll -= vertical * 30;
		return true;
	}
	return super.mouseScrolled(x, y, horizontal, vertical);
}

@Override
public boolean isPauseScreen() {
	// Returning false keeps the game running while this screen is open.
	return false;
}

@Override
public void onClose() {
	minecraft.setScreen(parent);
}

/**
 * y is the row's offset within the scrollable content; title and text hold the lines already
 * wrapped by init.
 */
private record IntroRow(ResearchIntroduction.Section section, int y, int height,
		List<net.minecraft.util.FormattedCharSequence> title, List<net.minecraft.util.FormattedCharSequence> text) {}
}
