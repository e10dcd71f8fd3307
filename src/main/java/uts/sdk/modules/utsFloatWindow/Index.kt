package uts.sdk.modules.utsFloatWindow
