// Stand-in for React Native's ViewManager (com.facebook.react.uimanager), which no registry here
// serves: only named as the element type of ReactPackage.createViewManagers; nothing renders views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
