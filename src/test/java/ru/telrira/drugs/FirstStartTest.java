package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telrira.drugs.view.HelloView;
import ru.telrira.drugs.view.OnBoardingView;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @After
    public void tearDown() {
        Screens.reset();
    }

    @Test
    public void firstStartShowsHelloAndOnboardingOverTheTabs() {
        MainActivity activity = Screens.start();
        assertEquals(1, Screens.find(activity.getWindow().getDecorView(), HelloView.class).size());
        assertEquals(1, Screens.find(activity.getWindow().getDecorView(), OnBoardingView.class).size());
    }
}
