// Stand-in for the Cheat Menu plugin, which cannot be had: a small cheat panel, styled by
// Cheat_Menu.css, that key 1 (the gamepad's extra button) opens and closes. Its cheats act on the
// running game's party.
(function () {
    var style = document.createElement('link');
    style.rel = 'stylesheet';
    style.href = 'file:///android_asset/Cheat_Menu.css';
    document.head.appendChild(style);

    var cheats = [
        ['+1000 Gold', function () {
            $gameParty.gainGold(1000);
        }],
        ['Heal party', function () {
            $gameParty.members().forEach(function (actor) {
                actor.recoverAll();
            });
        }],
        ['Level up party', function () {
            $gameParty.members().forEach(function (actor) {
                actor.changeLevel(actor.level + 1, false);
            });
        }]
    ];
    var panel = null;

    function toggle() {
        if (panel) {
            document.body.removeChild(panel);
            panel = null;
            return;
        }
        panel = document.createElement('div');
        panel.id = 'cheat_menu';
        cheats.forEach(function (cheat) {
            var button = document.createElement('button');
            button.className = 'cheat_menu_button';
            button.textContent = cheat[0];
            button.addEventListener('click', function () {
                if (typeof $gameParty !== 'undefined' && $gameParty) cheat[1]();
            });
            panel.appendChild(button);
        });
        document.body.appendChild(panel);
    }

    document.addEventListener('keydown', function (event) {
        if (event.keyCode === 49) toggle();
    });
})();
