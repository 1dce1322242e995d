/*
 * Lets the user build one training stage as ordered positions for one or two players and edit
 * those positions through a list. The positions live in points1 and points2, and each edit ends in
 * refreshPoints. refreshPoints regroups the positions into PointItem rows (a paired row per main
 * point, followed by intermediate rows) and names them for the ArrayAdapter. Adding, editing,
 * saving and cancelling are handed to the host activity through OnStageListener, and the public
 * add and set methods take new or changed points back in. A modal multi-select collects Point
 * objects in delPoints and removes them from both lists, and the lists survive recreation through
 * the saved instance state.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvotra.badmintoncourttraining.train.Point;

import java.util.ArrayList;
import java.util.List;

public class StageFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {
    /**
     * Set in onAttach and cleared in onDetach, so every use checks it for null.
     */
    private OnStageListener onStageListener;
    /**
     * Player 1's positions in order, with main and intermediate points in one list; loadItems
     * splits them into rows.
     */
    private List<Point> points1 = new ArrayList<>();
    private List<Point> points2 = new ArrayList<>();
    private boolean twoPlayers;
    /**
     * Rows derived from points1 and points2; the adapter wraps this very list object, so loadItems
     * clears and refills it rather than replacing it.
     */
    private List<PointItem> items = new ArrayList<PointItem>();
    private ArrayAdapter<PointItem> adapter;
    private ListView listView;
    private Button buttonAddIntermediatePoint;
    private Button buttonAddIntermediatePoint1;
    private Button buttonAddIntermediatePoint2;
    private EditText editTextSpeed;
    /**
     * Points behind the rows checked in the current action mode, emptied on delete and when the
     * mode ends.
     */
    private ArrayList<Point> delPoints = new ArrayList<>();

    // Numbering of intermediate points restarts after each main point; player 2 numbering
    // also restarts after each intermediate point of player 1, and vice versa.
    private void setNames() {
        String pointS = getResources().getString(R.string.point);
        String intermediatePointS = getResources().getString(R.string.intermediate_point);
        String playerS = getResources().getString(R.string.player);
        // Example with rows main, I1, I1, I2, I1: names are point 1, intermediate point 1 player
        // 1, intermediate point 2 player 1, intermediate point 1 player 2, intermediate point 1
        // player 1. The last is 1 again because the player 2 row reset n1.
        int n = 1;
        int n1 = 1;
        int n2 = 1;
        for (PointItem item : items) {
            if (item.isIntermediate()) {
                if (item.isFirstPoint()) {
                    item.setName(intermediatePointS + " " + n1 + " " + playerS + " 1");
                    n1++;
                    n2 = 1;
                } else {
                    item.setName(intermediatePointS + " " + n2 + " " + playerS + " 2");
                    n2++;
                    n1 = 1;
                }
            } else {
                item.setName(pointS + " " + n);
                n++;
                n1 = 1;
                n2 = 1;
            }
        }
    }

    /**
     * Thin wrapper over Point.findPoint on player 1's list; loadItems treats a result of -1 as
     * nothing found from start.
     */
    private int findPoint1(int start) {
        return Point.findPoint(points1, start);
    }

    private int findPoint2(int start) {
        return Point.findPoint(points2, start);
    }

    /**
     * Adds a row for each point from the start index while points are intermediate, stopping at
     * the first that is not. Player 1's run comes before player 2's. A start at or past the list
     * size adds nothing, which loadItems relies on when it passes points2.size().
     */
    private void addIntermediatePoints(int start1, int start2) {
        for (int i=start1; i<points1.size(); i++) {
            Point point = points1.get(i);
            if (!point.isIntermediate()) {
                break;
            }
            PointItem item = new PointItem(i, true);
            items.add(item);
        }
        for (int i=start2; i<points2.size(); i++) {
            Point point = points2.get(i);
            if (!point.isIntermediate()) {
                break;
            }
            PointItem item = new PointItem(i, false);
            items.add(item);
        }
    }

    // Builds the list: each main point pair is followed by the intermediate points of both players.
    private void loadItems() {
        items.clear();
        int index1 = 0;
        int index2 = 0;
        int startIndex1 = 1;
        int startIndex2 = 1;
        // Intermediate points that come before any main point get rows at the very top.
        addIntermediatePoints(0, 0);
        // Example, supposing findPoint1 yields 0, then 2, then -1 and findPoint2 yields 0, then 1,
        // with points1[1] intermediate. The rows are (0,0), then an intermediate row for
        // points1[1], then (2,1), and the loop then stops.
        while (true) {
            int i1 = findPoint1(index1);
            int i2 = findPoint2(index2);
            if (i1 != -1) {
                // Player 1 has a further main point here; the list ends when it has none.
                startIndex1 = i1 + 1;
            }
            if (i2 != -1) {
                startIndex2 = i2 + 1;
            } else {
                // Player 2's run after its last main point was listed with that point's row.
                startIndex2 = points2.size();
            }
            if (i1 == -1) {
                break;
            }
            // i2 may be -1 here, giving a main row with no player 2 point.
            PointItem item = new PointItem(i1, i2);
            items.add(item);
            index1 = i1 + 1;
            if (i2 != -1) {
                index2 = i2 + 1;
            } else {
                index2 = -1;
            }
            addIntermediatePoints(startIndex1, startIndex2);
        }
    }

    /**
     * Rows must be rebuilt before naming, and the adapter notified last so the list draws the new
     * names; needs the adapter, so only valid after onCreateView.
     */
    private void refreshPoints() {
        loadItems();
        setNames();
        adapter.notifyDataSetChanged();
    }

    private String getSpeedText() {
        if (editTextSpeed.getText() == null) {
            return "";
        }
        return editTextSpeed.getText().toString();
    }

    /**
     * Start for a new player 1 point: the last stored point, else the point passed in the activity
     * intent under PARAM_POINT1, else the court's player 1 start position.
     */
    private Point getPrevPoint1 () {
        if (points1.isEmpty()) {
            Point p = (Point) getActivity().getIntent().getSerializableExtra(StageActivity.PARAM_POINT1);
            if (p == null) {
                return new Point(BadmintonField.START_POSITION_X1, BadmintonField.START_POSITION_Y1);
            } else {
                return p;
            }
        } else {
            return points1.get(points1.size() - 1);
        }
    }

    /**
     * Same fallback chain as getPrevPoint1, using player 2's intent extra and start position.
     */
    private Point getPrevPoint2 () {
        if (points2.isEmpty()) {
            Point p = (Point) getActivity().getIntent().getSerializableExtra(StageActivity.PARAM_POINT2);
            if (p == null) {
                return new Point(BadmintonField.START_POSITION_X2, BadmintonField.START_POSITION_Y2);
            } else {
                return p;
            }
        } else {
            return points2.get(points2.size() - 1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnStageListener.
        onStageListener = (OnStageListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only set when the fragment is recreated. Each point's key is PARAM_POINT1 or
        // PARAM_POINT2 with its index appended, and the keys and counts must match what
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            twoPlayers = savedInstanceState.getBoolean(EditActivity.PARAM_TWO_PLAYERS, false);
            int pCount = savedInstanceState.getInt(StageActivity.PARAM_POINT_COUNT1, 0);
            for (int i=0; i<pCount; i++) {
                Point p = (Point) savedInstanceState.getSerializable(StageActivity.PARAM_POINT1 + i);
                points1.add(p);
            }
            pCount = savedInstanceState.getInt(StageActivity.PARAM_POINT_COUNT2, 0);
            for (int i=0; i<pCount; i++) {
                Point p = (Point) savedInstanceState.getSerializable(StageActivity.PARAM_POINT2 + i);
                points2.add(p);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stage, container, false);
        listView = view.findViewById(R.id.listViewPoints);
        Button buttonAddPoint = view.findViewById(R.id.buttonAddPoint);
        buttonAddPoint.setOnClickListener(this);
        Button buttonStageSave = view.findViewById(R.id.buttonStageSave);
        buttonStageSave.setOnClickListener(this);
        Button buttonStageCancel = view.findViewById(R.id.buttonStageCancel);
        buttonStageCancel.setOnClickListener(this);
        editTextSpeed = view.findViewById(R.id.editTextSpeed);
        buttonAddIntermediatePoint = view.findViewById(R.id.buttonAddIntermediatePoint);
        buttonAddIntermediatePoint1 = view.findViewById(R.id.buttonAddIntermediatePoint1);
        buttonAddIntermediatePoint2 = view.findViewById(R.id.buttonAddIntermediatePoint2);
        buttonAddIntermediatePoint.setOnClickListener(this);
        buttonAddIntermediatePoint1.setOnClickListener(this);
        buttonAddIntermediatePoint2.setOnClickListener(this);
        FragmentActivity activity = getActivity();
        // Each row's text comes from PointItem.toString.
        adapter = new ArrayAdapter<PointItem>(activity, android.R.layout.simple_list_item_activated_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Long-press starts a contextual action mode in which several rows can be checked, driven
        // by the MultiChoiceModeListener methods below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        // Shows any restored points, then reapplies twoPlayers, which needs the buttons found
        // above.
        refreshPoints();
        setTwoPlayers(twoPlayers);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onStageListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the count first and then each point, so onCreate can read them back in the same
        // order.
        outState.putBoolean(EditActivity.PARAM_TWO_PLAYERS, twoPlayers);
        outState.putInt(StageActivity.PARAM_POINT_COUNT1, points1.size());
        for (int i=0; i<points1.size(); i++) {
            outState.putSerializable(StageActivity.PARAM_POINT1 + i, points1.get(i));
        }
        outState.putInt(StageActivity.PARAM_POINT_COUNT2, points2.size());
        for (int i=0; i<points2.size(); i++) {
            outState.putSerializable(StageActivity.PARAM_POINT2 + i, points2.get(i));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAddPoint:
                if (onStageListener != null) {
                    onStageListener.onAddPoint(getPrevPoint1(), getPrevPoint2());
                }
                break;
            case R.id.buttonStageCancel:
                if (onStageListener != null) {
                    onStageListener.onCancelStage();
                }
                break;
            case R.id.buttonStageSave:
                if (onStageListener != null) {
                    // Hands over the fragment's own point lists, together with the speed text as
                    // typed.
                    String speedText = editTextSpeed.getText().toString();
                    onStageListener.onSaveStage(speedText, points1, points2);
                }
                break;
            case R.id.buttonAddIntermediatePoint:
            // The single button shown in one-player mode also adds for player 1.
            case R.id.buttonAddIntermediatePoint1:
                if (onStageListener != null) {
                    onStageListener.onAddIntermediatePoint1(getPrevPoint1(), getPrevPoint2());
                }
                break;
            case R.id.buttonAddIntermediatePoint2:
                if (onStageListener != null) {
                    onStageListener.onAddIntermediatePoint2(getPrevPoint1(), getPrevPoint2());
                }
                break;
        }
    }

    /**
     * Needs the view from onCreateView; for example, 1.5f shows as "1.5".
     */
    public void setSpeed(float speed) {
        editTextSpeed.setText(Float.toString(speed));
    }

    /**
     * Two-player mode shows the per-player intermediate buttons and hides the shared one. The flag
     * is stored so it is saved with the state and reapplied in onCreateView, but the buttons must
     * already exist.
     */
    public void setTwoPlayers(boolean twoPlayers) {
        this.twoPlayers = twoPlayers;
        if (this.twoPlayers) {
            buttonAddIntermediatePoint.setVisibility(View.GONE);
            buttonAddIntermediatePoint1.setVisibility(View.VISIBLE);
            buttonAddIntermediatePoint2.setVisibility(View.VISIBLE);
        } else {
            buttonAddIntermediatePoint.setVisibility(View.VISIBLE);
            buttonAddIntermediatePoint1.setVisibility(View.GONE);
            buttonAddIntermediatePoint2.setVisibility(View.GONE);
        }
    }

    /**
     * A null point adds nothing but the rows are still rebuilt; the result is the position of the
     * last row, for example 4 when there are five rows.
     */
    public int addPoint1(Point point) {
        if (point != null) {
            points1.add(point);
        }
        refreshPoints();
        return items.size() - 1;
    }

    public int addPoint2(Point point) {
        if (point != null) {
            points2.add(point);
        }
        refreshPoints();
        return items.size() - 1;
    }

    /**
     * Refreshes twice, and the returned position is the last row after both points are in.
     */
    public int addPoints(Point point1, Point point2) {
        addPoint1(point1);
        return addPoint2(point2);
    }

    /**
     * index is a row position, the same one onItemClick passes to onChangePoint. A side whose row
     * index is -1 is left untouched, so for an intermediate row only one of point1 and point2 is
     * used.
     */
    public void setPoint(int index, Point point1, Point point2) {
        if (index < items.size()) {
            PointItem item = items.get(index);
            if (item.getIndex1() != -1) {
                points1.set(item.getIndex1(), point1);
            }
            if (item.getIndex2() != -1) {
                points2.set(item.getIndex2(), point2);
            }
            refreshPoints();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Passes null for the player with no point in this row.
        if (onStageListener != null) {
            PointItem item = items.get(position);
            Point point1 = null;
            Point point2 = null;
            if (item.getIndex1() != -1) {
                point1 = points1.get(item.getIndex1());
            }
            if (item.getIndex2() != -1) {
                point2 = points2.get(item.getIndex2());
            }
            onStageListener.onChangePoint(position, point1, point2);
        }
    }

    /**
     * Clears the check mark on every row of the list.
     */
    public void removeSelectedPoint() {
        for (int i=0; i<listView.getCount(); i++) {
            listView.setItemChecked(i, false);
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // Stores Point objects rather than row positions, since deleting one point shifts the
        // indexes of later rows. A main row adds both players' points, and unchecking removes the
        // first equal entry for each.
        PointItem item = items.get(position);
        Point point1 = null;
        Point point2 = null;
        if (item.getIndex1() != -1) {
            point1 = points1.get(item.getIndex1());
        }
        if (item.getIndex2() != -1) {
            point2 = points2.get(item.getIndex2());
        }
        if (checked) {
            if (point1 != null) {
                delPoints.add(point1);
            }
            if (point2 != null) {
                delPoints.add(point2);
            }
        } else {
            if (point1 != null) {
                delPoints.remove(point1);
            }
            if (point2 != null) {
                delPoints.remove(point2);
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Requires the host to be a StageActivity.
        StageActivity activity = (StageActivity) getActivity();
        activity.clearPointIndex();
        MenuInflater menuInflater = actionMode.getMenuInflater();
        menuInflater.inflate(R.menu.points, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // false tells the framework the menu was left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.delPoint:
                // List.remove(Object) drops the first element equal to the point and does nothing
                // when there is none, so each point is tried on both lists.
                for (Point point : delPoints) {
                    points1.remove(point);
                    points2.remove(point);
                }
                delPoints.clear();
                refreshPoints();
                // Ending the mode also runs onDestroyActionMode.
                actionMode.finish();
                return true;
            case R.id.selectAllPoints:
                // Only rows not yet checked are set, leaving the existing selection as it is.
                for (int i=0; i<listView.getCount(); i++) {
                    if (!listView.isItemChecked(i)) {
                        listView.setItemChecked(i, true);
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The list clears its checks without reporting them, so drop the selection here
        delPoints.clear();
    }

    /**
     * One list row referring to points by index into points1 and points2, with -1 meaning that
     * player has no point in the row. The indexes are valid only until the lists change, which is
     * why every change rebuilds all rows.
     */
    private class PointItem {
        private int index1 = -1;
        private int index2 = -1;
        private String name;
        private boolean intermediate;
        private boolean firstPoint;

        /**
         * Main-point row pairing both players; index2 may be -1.
         */
        public PointItem(int index1, int index2) {
            this.index1 = index1;
            this.index2 = index2;
        }

        /**
         * Intermediate row for one player: firstPoint true means player 1 at index, false means
         * player 2, and the other index stays -1.
         */
        public PointItem(int index, boolean firstPoint) {
            if (firstPoint) {
                this.index1 = index;
            } else {
                this.index2 = index;
            }
            this.firstPoint = firstPoint;
            this.intermediate = true;
        }

        public int getIndex1() {
            return index1;
        }

        public int getIndex2() {
            return index2;
        }

        public boolean isFirstPoint() {
            return firstPoint;
        }

        public boolean isIntermediate() {
            return intermediate;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The ArrayAdapter uses this for the row text; before setNames runs, it falls back to
         * Object's default text.
         */
        @Override
        public String toString() {
            if (name == null) {
                return super.toString();
            } else {
                return name;
            }
        }
    }

    /**
     * Implemented by the host activity, as cast in onAttach. Each add callback receives the
     * previous positions of both players from getPrevPoint1 and getPrevPoint2.
     */
    public interface OnStageListener {
        void onAddPoint(Point point1, Point point2);
        void onAddIntermediatePoint1(Point point1, Point point2);
        void onAddIntermediatePoint2(Point point1, Point point2);
        void onChangePoint(int index, Point point1, Point point2);
        void onSaveStage(String speed, List<Point> points1, List<Point> points2);
        void onCancelStage();
    }
}
