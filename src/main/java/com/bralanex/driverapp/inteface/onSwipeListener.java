/*
 * Turns flings on a view into swipe callbacks by passing every touch event to a GestureDetector. A
 * fling's start and end points become an angle from getAngle, which fromAngle maps to a Direction,
 * calling the matching hook as it does so. By default right and left swipes page
 * ViewImageFragment_bitmap; subclasses override the hooks, and the up, down and click hooks do
 * nothing.
 */
package com.bralanex.driverapp.inteface;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bralanex.driverapp.fragment.ViewImageFragment_bitmap;

public class onSwipeListener implements View.OnTouchListener{

    private Context context;
    private GestureDetector gestureDetector;

    public onSwipeListener(Context ctx){
        context = ctx;
        // The detector sends its callbacks to the inner GestureListener, which calls this object's
        // hooks.
        gestureDetector = new GestureDetector(context, new GestureListener(context));
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // For ACTION_DOWN this returns true (onDown), so the view keeps receiving the rest of the
        // gesture.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Default handlers page ViewImageFragment_bitmap's static flipper; override them to page
     * another view.
     */
    public void onSwipeRight() {
        ViewImageFragment_bitmap.SwipeRight();
    }
    public void onSwipeLeft() {
        ViewImageFragment_bitmap.SwipeLeft();
    }

    public void onSwipeUp() {
    }
    public void onSwipeDown() {
    }
    public void onClick() {
    }
    public void onDoubleClick() {
    }
    public void onLongClick() {
    }



    /**
     * Flips the y difference so up is positive and normalises to [0, 360): a flat rightward fling
     * gives atan2(0, dx)=0, then (180 + 180) % 360 = 0; an upward one gives 90 + 360 = 450 % 360 =
     * 90.
     */
    public double getAngle(float x1, float y1, float x2, float y2) {

        double rad = Math.atan2(y1-y2,x2-x1) + Math.PI;
        return (rad*180/Math.PI + 180)%360;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        Context context;
        public GestureListener(Context ctx){
            context = ctx;
        }

        /**
         * Returning true claims the gesture so later move and fling events are reported.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return super.onSingleTapUp(e);
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleClick();
            return super.onDoubleTap(e);
        }
        @Override
        public void onLongPress(MotionEvent e) {
            onLongClick();
            super.onLongPress(e);
        }

        /**
         * Only the value of onSwipe decides the return, and it is always false; the swipe hooks
         * have already run inside getDirection.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if(onSwipe(getDirection(e1.getX(),e1.getY(),e2.getX(),e2.getY()))){
                return true;
            }else{
                return false;
            }
        }

        public Direction getDirection(float x1, float y1, float x2, float y2) {
            double angle = getAngle(x1, y1, x2, y2);
            return fromAngle(angle);
        }

        /**
         * Returns a direction given an angle.
         * Directions are defined as follows:
         *
         * Up: [45, 135)
         * Right: [0, 45) and [315, 360)
         * Left: [135, 225)
         * Down: everything else
         *
         * @param angle an angle from 0 to 360
         * @return the direction of an angle
         */
        public Direction fromAngle(double angle){
            // Each range calls its hook before returning, except down, which calls none; for
            // example 180 falls in [135, 225) and triggers onSwipeLeft.
            if(inRange(angle, 45, 135)){
                onSwipeUp();
                return Direction.up;
            }
            else if(inRange(angle, 0,45) || inRange(angle, 315, 360)){
                onSwipeRight();
                return Direction.right;
            }
            else if(inRange(angle, 225, 315)){
                return Direction.down;
            }
            else if(inRange(angle, 135, 225)){
                onSwipeLeft();
                return Direction.left;
            }
            else{
                return Direction.down;
            }
        }

        /**
         * @param angle an angle
         * @param init the initial bound
         * @param end the final bound
         * @return returns true if the given angle is in the interval [init, end).
         */
        private boolean inRange(double angle, float init, float end){
            return (angle >= init) && (angle < end);
        }


        /**
         * Called with the computed direction after the hooks have run; this version handles none
         * and returns false.
         */
        public boolean onSwipe(Direction direction) {



            return false;
        }


    }

    public enum Direction{
        up,down,left,right
    }

}
