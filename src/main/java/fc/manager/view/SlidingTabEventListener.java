/*
 * Callback pair for tab events, each given the affected tab's position.
 */
package fc.manager.view;

public interface SlidingTabEventListener
{
    void onPageSelected(int position);
    void onCurrentTabClicked(int position);
}
