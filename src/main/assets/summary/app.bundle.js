// Wide elements scroll sideways: keep the page's scroll view from taking the gesture.
document.addEventListener('touchstart', function (e) {
  var el = e.target;
  while (el && el !== document.body) {
    if (el.scrollWidth > el.clientWidth && el.classList && el.classList.contains('table-responsive')) {
      ChapterFragment.lockScrolling();
      return;
    }
    el = el.parentNode;
  }
});
document.addEventListener('touchend', function () { ChapterFragment.unlockScrolling(); });
document.addEventListener('touchcancel', function () { ChapterFragment.unlockScrolling(); });
